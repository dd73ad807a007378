package cyou.ph4n70m.security.core.model

/**
 * Represents scan information
 */
data class ScanInfo(
    /** Number of artifacts scanned */
    val artifactsScanned: Int,
    
    /** Scan duration */
    val scanDuration: String?
)
