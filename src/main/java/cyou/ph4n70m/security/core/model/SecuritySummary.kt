package cyou.ph4n70m.security.core.model

/**
 * Represents a summary of security findings
 */
data class SecuritySummary(
    /** Total number of vulnerabilities found */
    val totalVulnerabilities: Int,
    
    /** Number of critical vulnerabilities */
    val criticalCount: Int,
    
    /** Number of high vulnerabilities */
    val highCount: Int,
    
    /** Number of medium priority vulnerabilities */
    val mediumCount: Int,
    
    /** Number of low priority vulnerabilities */
    val lowCount: Int,
    
    /** Number of items with a suggested remediation */
    val remediableCount: Int
) {
    /**
     * True if there are any critical vulnerabilities
     */
    val hasCriticalVulnerabilities: Boolean
        get() = criticalCount > 0
    
    /**
     * True if there are any high priority vulnerabilities (Critical or High)
     */
    val hasHighPriorityVulnerabilities: Boolean
        get() = criticalCount > 0 || highCount > 0
    
    /**
     * Gets the overall risk level of the scan
     */
    fun getOverallRiskLevel(): RiskLevel {
        // Check order sets precedence: the most severe nonzero count wins, e.g. highCount 2 and
        // lowCount 5 give HIGH. Only positive counts matter, and totalVulnerabilities and
        // remediableCount are ignored.
        return when {
            criticalCount > 0 -> RiskLevel.CRITICAL
            highCount > 0 -> RiskLevel.HIGH
            mediumCount > 0 -> RiskLevel.MEDIUM
            lowCount > 0 -> RiskLevel.LOW
            else -> RiskLevel.NONE
        }
    }
}
