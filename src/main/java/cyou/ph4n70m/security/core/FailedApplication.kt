/*
 * Records a downloaded patch that could not be applied, keeping the reason as text.
 */
package cyou.ph4n70m.security.core

data class FailedApplication(
    val downloaded: DownloadedPatch,
    val reason: String
)
