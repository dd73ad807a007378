/*
 * Holds one vulnerability's recommended action, priority used for sorting, and whether a patch can
 * be downloaded.
 */
package cyou.ph4n70m.security.core

data class PatchRecommendation(
    val vulnerabilityId: String,
    val summary: String,
    val severity: String,
    val references: List<String>,
    val affectedVersions: List<String>,
    val recommendedAction: String,
    val priority: Int,
    val patchAvailable: Boolean,
    val reason: String? = null
)
