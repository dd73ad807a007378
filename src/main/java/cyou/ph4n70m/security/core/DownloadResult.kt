/*
 * Groups a batch download's outcome: downloaded patches, failures with reasons, and the requested
 * count.
 */
package cyou.ph4n70m.security.core

data class DownloadResult(
    val successful: List<DownloadedPatch>,
    val failed: List<FailedDownload>,
    val totalRequested: Int
)
