/*
 * Turns a list of vulnerabilities into one of three reports: a JSON document built from
 * SecurityReport, a plain-text summary, or a CycloneDX-shaped BOM. The JSON and text paths share
 * two private helpers. One counts findings per severity and the other maps each fixable finding's
 * id to its recommended version, so both reports agree on those figures. Both JSON paths serialize
 * through the one shared Jackson mapper. When given a file, they also write the same string to
 * disk before returning it. Apart from that mapper, calls keep no state between them, so the
 * methods can be called in any order.
 */
package cyou.ph4n70m.security.core

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import cyou.ph4n70m.security.core.model.SeverityLevel
import cyou.ph4n70m.security.core.model.Vulnerability
import java.io.File

/**
 * Generates security reports in various formats
 */
class ReportGenerator {
    
    /**
     * Registering JavaTimeModule lets Jackson serialize java.time values such as the Duration held
     * in ScanInfo, and indentation makes the output span multiple lines.
     */
    private val mapper: ObjectMapper = ObjectMapper().apply {
        registerModule(JavaTimeModule())
        enable(SerializationFeature.INDENT_OUTPUT)
    }
    
    /**
     * Generate JSON report of vulnerabilities
     */
    fun generateJsonReport(
        vulnerabilities: List<Vulnerability>,
        outputFile: File? = null
    ): String {
        // The timestamp comes from Instant.toString, an ISO-8601 UTC string taken at the moment
        // the report is built.
        val report = SecurityReport(
            scanInfo = ScanInfo(
                timestamp = java.time.Instant.now().toString(),
                artifactsScanned = 0,
                scanDuration = null
            ),
            summary = generateVulnerabilitySummary(vulnerabilities),
            vulnerabilities = vulnerabilities,
            remediation = generateRemediationMap(vulnerabilities)
        )
        
        val json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(report)
        
        // When outputFile is null the JSON is only returned. A bare filename has no parent, so
        // mkdirs is skipped and the file is written relative to the working directory; writeText
        // replaces any existing content.
        if (outputFile != null) {
            outputFile.parentFile?.mkdirs()
            outputFile.writeText(json)
        }
        
        return json
    }
    
    /**
     * Generate human-readable text report
     */
    fun generateTextReport(vulnerabilities: List<Vulnerability>): String {
        val sb = StringBuilder()
        
        // The private String.times extension repeats the string, so this line is a rule of 80
        // equals signs.
        sb.appendLine("=" * 80)
        sb.appendLine("SECURITY SCAN REPORT")
        sb.appendLine("=" * 80)
        sb.appendLine("Scan completed: ${java.time.format.DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.now())}")
        sb.appendLine("Vulnerabilities Found: ${vulnerabilities.size}")
        sb.appendLine()
        
        // An empty list skips the summary, detail and remediation sections, leaving only the
        // header lines and the closing rule.
        if (vulnerabilities.isEmpty()) {
            sb.appendLine("No vulnerabilities found! \uD83C\uDF89")
        } else {
            // Summary by severity
            val summary = generateVulnerabilitySummary(vulnerabilities)
            sb.appendLine("=== Summary ===")
            sb.appendLine("Critical: ${summary.criticalCount}")
            sb.appendLine("High: ${summary.highCount}")
            sb.appendLine("Medium: ${summary.mediumCount}")
            sb.appendLine("Low: ${summary.lowCount}")
            sb.appendLine("Unknown: ${summary.unknownCount}")
            sb.appendLine()
            
            // Detailed vulnerabilities
            sb.appendLine("=== Vulnerabilities ===")
            // Findings are ordered by ascending severity priority value; sortedBy is stable, so
            // findings of equal priority keep their input order.
            vulnerabilities.sortedBy { it.severityLevel.priority }.forEach { vuln ->
                sb.appendLine("${vuln.severityLevel.displayName}: ${vuln.id}")
                sb.appendLine("  Summary: ${vuln.summary}")
                // The fix line appears only for findings flagged hasFix.
                if (vuln.hasFix) {
                    sb.appendLine("  Fix: Update to version ${vuln.recommendedVersion}")
                }
                sb.appendLine()
            }
            
            // Remediation map
            val remediationMap = generateRemediationMap(vulnerabilities)
            // This section is omitted when no finding has a fix, because the map is then empty.
            if (remediationMap.isNotEmpty()) {
                sb.appendLine("=== Remediation Map ===")
                remediationMap.forEach { (vuln, fixedVersion) ->
                    sb.appendLine("$vuln -> $fixedVersion")
                }
            }
        }
        
        sb.appendLine("=" * 80)
        return sb.toString()
    }
    
    /**
     * Generate CycloneDX format SBOM
     */
    fun generateCycloneDXReport(
        vulnerabilities: List<Vulnerability>, 
        outputFile: File? = null
    ): String {
        // Each vulnerability becomes its own component with a fixed type, name and version. Its
        // bom_ref is the id text before the first hyphen, so an id like CVE-2021-1234 gives CVE,
        // and an id without hyphens is used whole. Severity is the display name in lowercase.
        val cyclonedx = CycloneDXBOM(
            bomFormat = "CycloneDX",
            specVersion = "1.4",
            version = 1,
            metadata = CycloneDXMetadata(
                timestamp = java.time.Instant.now().toString(),
                tools = listOf(
                    CycloneDXTool(
                        vendor = "Ph4n70m",
                        name = "Ph4n70mSecurity",
                        version = "1.0.0"
                    )
                )
            ),
            components = vulnerabilities.map { vuln ->
                CycloneDXComponent(
                    type = "library",
                    bom_ref = vuln.id.split("-").firstOrNull() ?: "unknown",
                    name = "security-vulnerability",
                    version = "1.0.0",
                    vulnerabilities = listOf(
                        CycloneDXVulnerability(
                            id = vuln.id,
                            source = vuln.summary,
                            severity = vuln.severityLevel.displayName.lowercase()
                        )
                    )
                )
            }
        )
        
        val json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(cyclonedx)
        
        // This write-to-disk step behaves the same as in the JSON report.
        if (outputFile != null) {
            outputFile.parentFile?.mkdirs()
            outputFile.writeText(json)
        }
        
        return json
    }
    
    /**
     * groupBy only creates keys for severities that occur, so a level with no findings falls back
     * to 0. For example, two HIGH findings and one LOW give highCount 2, lowCount 1 and 0 for the
     * rest.
     */
    private fun generateVulnerabilitySummary(vulnerabilities: List<Vulnerability>): VulnerabilitySummary {
        val bySeverity = vulnerabilities.groupBy { it.severityLevel }
        
        return VulnerabilitySummary(
            totalVulnerabilities = vulnerabilities.size,
            criticalCount = bySeverity[SeverityLevel.CRITICAL]?.size ?: 0,
            highCount = bySeverity[SeverityLevel.HIGH]?.size ?: 0,
            mediumCount = bySeverity[SeverityLevel.MEDIUM]?.size ?: 0,
            lowCount = bySeverity[SeverityLevel.LOW]?.size ?: 0,
            unknownCount = bySeverity[SeverityLevel.UNKNOWN]?.size ?: 0
        )
    }
    
    /**
     * associate keeps the last entry for a repeated id but the position of its first occurrence. A
     * fixable finding without a recommendedVersion maps to "unknown".
     */
    private fun generateRemediationMap(vulnerabilities: List<Vulnerability>): Map<String, String> {
        return vulnerabilities
            .filter { it.hasFix }
            .associate { vuln ->
                vuln.id to (vuln.recommendedVersion ?: "unknown")
            }
    }
}

/**
 * The extension is visible only in this file; n of 0 gives an empty string, and a negative n makes
 * repeat throw.
 */
private operator fun String.times(n: Int): String = this.repeat(n)
