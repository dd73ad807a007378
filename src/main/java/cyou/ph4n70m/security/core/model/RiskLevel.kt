/*
 * The constants run from most to least severe, so CRITICAL has ordinal 0.
 */
package cyou.ph4n70m.security.core.model

/**
 * Overall risk of a scan, from its most severe finding.
 */
enum class RiskLevel {
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
    NONE
}
