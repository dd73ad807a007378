/*
 * Scan metadata embedded in each JSON report; scanDuration may be null.
 */
package cyou.ph4n70m.security.core

import java.time.Duration

data class ScanInfo(
    val timestamp: String,
    val artifactsScanned: Int,
    val scanDuration: Duration?
)
