package cyou.ph4n70m.security.core.model

/**
 * Represents a security finding combining artifact, vulnerability, and remediation
 */
data class SecurityFinding(
    /** The artifact containing the vulnerability */
    val artifact: ArtifactInfo,
    
    /** The vulnerability information */
    val vulnerability: Vulnerability,
    
    /** Current version of the artifact */
    val currentVersion: String,
    
    /** Recommended version to fix the vulnerability, if available */
    val recommendedVersion: String?
) {
    /**
     * True if this finding has a suggested remediation (recommended version available)
     */
    val hasRemediation: Boolean
        get() = recommendedVersion != null
    
    /**
     * Returns the severity level of this finding
     */
    fun getSeverityLevel(): SeverityLevel = vulnerability.severityLevel
    
    /**
     * Returns true if this is a high-priority finding (Critical or High)
     */
    fun isHighPriority(): Boolean = 
        getSeverityLevel() == SeverityLevel.CRITICAL || getSeverityLevel() == SeverityLevel.HIGH
}
