/*
 * Holds one scan's record: its time, artifact count, findings count and summary text.
 */
package cyou.ph4n70m.security.core

data class ScanHistoryEntry(
    val timestamp: String,
    val artifactsScanned: Int,
    val vulnerabilitiesFound: Int,
    val summary: String
)
