/*
 * Pairs a patch recommendation with its downloaded file and the download timestamp as text.
 */
package cyou.ph4n70m.security.core

import java.io.File

data class DownloadedPatch(
    val recommendation: PatchRecommendation,
    val patchFile: File,
    val downloadTimestamp: String
)
