/*
 * Persists security scan results as JSON files in a data directory and builds summaries and CVE
 * details from them. Each save overwrites the latest-result file, then reads the history file,
 * appends a compact entry and writes the history back. A single shared Jackson mapper does all
 * reading and writing. Load failures are printed and turned into null or an empty list rather than
 * thrown.
 */
package cyou.ph4n70m.security.core

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import cyou.ph4n70m.security.core.model.SecurityScanResult
import cyou.ph4n70m.security.core.model.Vulnerability
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Manages saving and loading of security scan results
 */
class ScanResultManager(
    private val dataDirectory: String = "plugins/Ph4n70mSecurity/data"
) {
    /**
     * Unknown JSON properties are ignored so that files with extra fields still load, and the
     * JavaTimeModule lets java.time values be read and written.
     */
    private val mapper = ObjectMapper().apply {
        registerModule(JavaTimeModule())
        registerModule(KotlinModule.Builder().build())
        enable(SerializationFeature.INDENT_OUTPUT)
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    private val resultsFile = File(dataDirectory, "scan_results.json")
    private val historyFile = File(dataDirectory, "scan_history.json")

    /**
     * Runs at construction, so an IOException from creating the directory escapes the constructor;
     * an existing directory is accepted.
     */
    init {
        // Create data directory if it doesn't exist
        Files.createDirectories(Paths.get(dataDirectory))
    }

    /**
     * Save scan result to file
     */
    fun saveScanResult(result: SecurityScanResult) {
        // Every exception is printed and swallowed; if the history write fails, the results file
        // has already been overwritten.
        try {
            // Save current scan result
            mapper.writeValue(resultsFile, result)

            // Append to history
            val history = loadScanHistory().toMutableList()
            // A missing or unreadable history file loads as an empty list, so the history is
            // rewritten holding only this entry.
            history.add(ScanHistoryEntry(
                timestamp = result.timestamp,
                artifactsScanned = result.scanInfo.artifactsScanned,
                vulnerabilitiesFound = result.vulnerabilities.size,
                summary = generateSummary(result)
            ))

            // Keep only last 50 entries
            if (history.size > 50) {
                // Removes just one entry, so a history loaded with at most 50 entries is kept at
                // 50 after the append.
                history.removeAt(0)
            }

            mapper.writeValue(historyFile, history)

        } catch (e: Exception) {
            println("Failed to save scan result: ${e.message}")
        }
    }

    /**
     * Load the most recent scan result
     */
    fun loadLatestScanResult(): SecurityScanResult? {
        // Null covers both a missing file and a parse failure, so callers cannot tell them apart.
        return try {
            if (resultsFile.exists()) {
                mapper.readValue(resultsFile, SecurityScanResult::class.java)
            } else {
                null
            }
        } catch (e: Exception) {
            println("Failed to load scan result: ${e.message}")
            null
        }
    }

    /**
     * Load scan history
     */
    fun loadScanHistory(): List<ScanHistoryEntry> {
        return try {
            if (historyFile.exists()) {
                mapper.readValue(historyFile,
                    mapper.typeFactory.constructCollectionType(
                        List::class.java,
                        ScanHistoryEntry::class.java
                    )
                )
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            println("Failed to load scan history: ${e.message}")
            emptyList()
        }
    }

    /**
     * Generate vulnerability summary
     */
    fun generateVulnerabilitySummary(result: SecurityScanResult): VulnerabilitySummary {
        // Severities match only these exact uppercase strings; any other value counts toward the
        // total but toward no bucket.
        val severityCounts = result.vulnerabilities.groupBy { it.severity }

        return VulnerabilitySummary(
            totalVulnerabilities = result.vulnerabilities.size,
            criticalCount = severityCounts["CRITICAL"]?.size ?: 0,
            highCount = severityCounts["HIGH"]?.size ?: 0,
            mediumCount = severityCounts["MEDIUM"]?.size ?: 0,
            lowCount = severityCounts["LOW"]?.size ?: 0,
            unknownCount = severityCounts["UNKNOWN"]?.size ?: 0
        )
    }

    private fun generateSummary(result: SecurityScanResult): String {
        val counts = generateVulnerabilitySummary(result)
        // Unknown-severity findings appear only in the total; for example, 1 critical, 2 low and 1
        // unknown gives "4 vulnerabilities (1C/0H/0M/2L)".
        return "${counts.totalVulnerabilities} vulnerabilities (${counts.criticalCount}C/" +
                "${counts.highCount}H/${counts.mediumCount}M/${counts.lowCount}L)"
    }

    /**
     * Get vulnerability details with CVE information
     */
    fun getVulnerabilityDetails(result: SecurityScanResult): List<VulnerabilityDetail> {
        return result.vulnerabilities.map { vuln ->
            VulnerabilityDetail(
                id = vuln.id,
                summary = vuln.summary,
                severity = vuln.severity,
                references = vuln.references,
                affectedVersions = vuln.affectedVersions,
                cveIds = extractCVEIds(vuln.id, vuln.references)
            )
        }
    }

    /**
     * Collects the ID when it starts with "CVE-", plus the first CVE pattern found in each
     * reference, then removes duplicates while keeping first-seen order.
     */
    private fun extractCVEIds(vulnId: String, references: List<String>): List<String> {
        val cveIds = mutableListOf<String>()

        // Add the vulnerability ID if it's a CVE
        if (vulnId.startsWith("CVE-")) {
            cveIds.add(vulnId)
        }

        // Extract CVE IDs from references
        references.forEach { ref ->
            if (ref.contains("CVE-")) {
                // Only the first match per reference is taken, so a reference naming two CVEs
                // contributes one of them.
                val cveMatch = Regex("CVE-\\d{4}-\\d{4,7}").find(ref)
                cveMatch?.let { cveIds.add(it.value) }
            }
        }

        return cveIds.distinct()
    }
}
