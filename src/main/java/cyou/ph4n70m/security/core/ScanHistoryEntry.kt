package cyou.ph4n70m.security.core

// Data classes
data class ScanHistoryEntry(
    val timestamp: String,
    val artifactsScanned: Int,
    val vulnerabilitiesFound: Int,
    val summary: String
)
