package cyou.ph4n70m.security.core

import cyou.ph4n70m.security.core.model.Vulnerability

/**
 * Security report combining scan information, summary, vulnerabilities and remediation hints
 */
internal data class SecurityReport(
    val scanInfo: ScanInfo,
    val summary: VulnerabilitySummary,
    val vulnerabilities: List<Vulnerability>,
    val remediation: Map<String, String>
)
