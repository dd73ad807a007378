package cyou.ph4n70m.security.core.model

import cyou.ph4n70m.security.core.PatchRecommendation

/**
 * Represents the complete result of a security scan
 */
data class SecurityScanResult(
    /** Timestamp when the scan was performed */
    val timestamp: String,
    
    /** Information about the scan */
    val scanInfo: ScanInfo,
    
    /** List of artifacts that were scanned */
    val artifacts: List<ArtifactInfo>,
    
    /** List of vulnerabilities found */
    val vulnerabilities: List<Vulnerability>,
    
    /** List of patch recommendations */
    val patchRecommendations: List<PatchRecommendation>
) {
    /**
     * True if the scan found any vulnerabilities
     */
    val hasVulnerabilities: Boolean
        get() = vulnerabilities.isNotEmpty()
    
    /**
     * True if the scan found any critical vulnerabilities
     */
    val hasCriticalVulnerabilities: Boolean
        get() = vulnerabilities.any { it.severityLevel == SeverityLevel.CRITICAL }
    
    /**
     * True if the scan found any high priority vulnerabilities (Critical or High)
     */
    val hasHighPriorityVulnerabilities: Boolean
        get() = vulnerabilities.any {
            // Same test as SecurityFinding.isHighPriority; UNKNOWN severities never count, and an
            // empty vulnerabilities list yields false. Each element may read severityLevel
            // twice, so its severity string is parsed twice per item.
            it.severityLevel == SeverityLevel.CRITICAL || it.severityLevel == SeverityLevel.HIGH
        }
    
    /**
     * Gets vulnerabilities by severity level
     */
    fun getVulnerabilitiesBySeverity(severity: SeverityLevel): List<Vulnerability> =
        vulnerabilities.filter { it.severityLevel == severity }
    
    /**
     * Gets critical vulnerabilities
     */
    fun getCriticalVulnerabilities(): List<Vulnerability> =
        getVulnerabilitiesBySeverity(SeverityLevel.CRITICAL)
    
    /**
     * Gets high vulnerabilities
     */
    fun getHighVulnerabilities(): List<Vulnerability> =
        getVulnerabilitiesBySeverity(SeverityLevel.HIGH)
    
    /**
     * Gets medium priority vulnerabilities
     */
    fun getMediumVulnerabilities(): List<Vulnerability> =
        getVulnerabilitiesBySeverity(SeverityLevel.MEDIUM)
    
    /**
     * Gets low priority vulnerabilities
     */
    fun getLowVulnerabilities(): List<Vulnerability> =
        getVulnerabilitiesBySeverity(SeverityLevel.LOW)
    
    /**
     * Gets vulnerabilities that have fixes available
     */
    fun getFixableVulnerabilities(): List<Vulnerability> =
        vulnerabilities.filter { it.hasFix }
    
    /**
     * Gets vulnerabilities without fixes available
     */
    fun getNonFixableVulnerabilities(): List<Vulnerability> =
        vulnerabilities.filter { !it.hasFix }
}
