package cyou.ph4n70m.security.core

import java.io.File

/**
 * The outcome of copying one downloaded patch; appliedFile is null when the copy failed.
 */
data class AppliedPatch(
    val downloadedPatch: DownloadedPatch,
    val appliedFile: File?,
    val applyTimestamp: String,
    val success: Boolean
)
