/*
 * Records a patch recommendation whose download failed, keeping the failure reason as text.
 */
package cyou.ph4n70m.security.core

data class FailedDownload(
    val recommendation: PatchRecommendation,
    val reason: String
)
