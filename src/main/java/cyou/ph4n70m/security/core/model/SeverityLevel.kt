/*
 * Turns free-form severity text into a ranked level, where a lower priority number means more
 * severe and unmatched text becomes UNKNOWN.
 */
package cyou.ph4n70m.security.core.model

/**
 * Represents the severity level of a vulnerability
 */
enum class SeverityLevel(val displayName: String, val priority: Int) {
    CRITICAL("Critical", 1),
    HIGH("High", 2),
    MEDIUM("Medium", 3),
    LOW("Low", 4),
    UNKNOWN("Unknown", 5);
    
    companion object {
        /**
         * Parse severity level from string
         */
        fun fromString(severity: String): SeverityLevel {
            // Case-insensitive substring tests run most severe first, so "high-critical" yields
            // CRITICAL.
            return when {
                severity.contains("CRITICAL", ignoreCase = true) -> CRITICAL
                severity.contains("HIGH", ignoreCase = true) -> HIGH
                severity.contains("MEDIUM", ignoreCase = true) -> MEDIUM
                severity.contains("LOW", ignoreCase = true) -> LOW
                else -> UNKNOWN
            }
        }
    }
}
