/*
 * Runs security scans through SecurityScanner when the mod loads and on command, keeps the latest
 * result in memory, and turns it into report files, console summaries and patch downloads or
 * applications. Scan and patch work runs as coroutines on modScope, an IO-dispatched scope whose
 * SupervisorJob keeps one failing job from cancelling the others. onInitialize must run first: it
 * sets the companion instance and creates the scanner, report generator and patch advisor that the
 * other methods use. lastScanResult is the shared state: scans write it, and the report, status
 * and patch methods read it and stop with a message while it is null. isScanning stops a second
 * targeted or full scan from starting while one of those is running.
 */
package cyou.ph4n70m.security.fabric

import cyou.ph4n70m.security.core.PatchAdvisor
import cyou.ph4n70m.security.core.ReportGenerator
import cyou.ph4n70m.security.core.SecurityScanner
import cyou.ph4n70m.security.core.VulnerabilitySummary
import cyou.ph4n70m.security.core.model.SeverityLevel
import cyou.ph4n70m.security.core.model.Vulnerability

import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.fabricmc.api.ModInitializer

/**
 * Fabric calls onInitialize once when the mod loads; every public method here expects that call to
 * have happened.
 */
class Ph4n70mSecurityMod : ModInitializer {

    /**
     * Assigned only in onInitialize; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var securityScanner: SecurityScanner
    private lateinit var reportGenerator: ReportGenerator
    private lateinit var patchAdvisor: PatchAdvisor

    /**
     * Jobs launched here run on IO threads; with the SupervisorJob, an exception in one child does
     * not cancel its siblings or the scope itself.
     */
    private val modScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Written only by lastScanResult's setter, so it stays null until the first scan stores a
     * result.
     */
    private var lastScanTime: Instant? = null
    // Storing a result records when its scan finished; the time is set first, so status never
    // sees a result without one.
    private var lastScanResult: List<Vulnerability>? = null
        set(value) { lastScanTime = Instant.now(); field = value }
    /**
     * Set on the calling thread before a scan coroutine starts and cleared in that coroutine's
     * finally block; the startup scan does not touch it.
     */
    private var isScanning = false

    override fun onInitialize() {
        // Set before anything else so code reaching the mod through the companion object finds
        // this instance.
        instance = this

        // Initialize core components
        securityScanner = SecurityScanner()
        reportGenerator = ReportGenerator()
        patchAdvisor = PatchAdvisor()

        // Launch startup scan
        modScope.launch {
            // runStartupScan launches its own child of modScope, so this outer coroutine ends
            // almost at once while the scan keeps running.
            runStartupScan()
        }

        // Register commands
        registerCommands()

        // Register shutdown hook
        Runtime.getRuntime().addShutdownHook(Thread {
            // Cancelling the scope on JVM shutdown sends cancellation to every coroutine still
            // running in it.
            modScope.cancel()
        })

        println("Ph4n70mSecurity initialized!")
    }

    private fun registerCommands() {
        SecurityCommand.register("placeholder", this)
    }

    fun registerFallbackCommands() {
        println("Fallback commands registered - use console commands")
    }

    /**
     * The scan itself takes no argument; target only shows up in messages and in the report file
     * names.
     */
    fun runTargetedScan(sender: Any?, target: String) {
        if (isScanning) {
            sendMessage(sender, "A security scan is already in progress!")
            return
        }

        sendMessage(sender, "Starting targeted security scan for: $target")
        // Set before launching so a call that arrives right after this one is turned away at the
        // check above.
        isScanning = true

        modScope.launch {
            try {
                val vulnerabilities = securityScanner.performSecurityScan()
                // Replaces any earlier result, including the startup scan's, and stamps the time
                // through the setter.
                lastScanResult = vulnerabilities

                // Generate and save reports
                val reportsDir = File("mods/Ph4n70mSecurity/reports")
                // The path is relative to the process working directory; mkdirs does nothing if
                // the folder already exists.
                reportsDir.mkdirs()

                // Second precision, so two reports started within the same second get the same
                // file name.
                val timestamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))

                // Both names pass through reportFileIn, and the argument is checked before the
                // call, so a rejected target throws before the JSON file is written and the catch
                // below reports it.
                reportGenerator.generateJsonReport(vulnerabilities,
                    reportFileIn(reportsDir, "targeted-scan-$target-$timestamp.json"))
                reportGenerator.generateCycloneDXReport(vulnerabilities,
                    reportFileIn(reportsDir, "targeted-scan-$target-$timestamp.xml"))

                sendMessage(sender, "Targeted scan completed! Found ${vulnerabilities.size} vulnerabilities")
                sendMessage(sender, "Reports saved to: ${reportsDir.absolutePath}")

            } catch (e: Exception) {
                // Also reached when reportFileIn rejects a name, in which case the message is the
                // "Invalid report name" text.
                sendMessage(sender, "❌ Targeted scan failed: ${e.message}")
                e.printStackTrace()
            } finally {
                // Runs on success and on failure, so one failed scan never blocks later ones.
                isScanning = false
            }
        }
    }

    /**
     * Writes a JSON and a CycloneDX XML file from the last stored result; unlike the targeted
     * scan, this runs on the calling thread.
     */
    fun generateReports(sender: Any?) {
        if (lastScanResult == null) {
            sendMessage(sender, "No scan results available. Run a scan first!")
            return
        }

        try {
            val reportsDir = File("mods/Ph4n70mSecurity/reports")
            reportsDir.mkdirs()

            val timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))

            // These names contain only a fixed prefix and the timestamp, so they are built with
            // File directly.
            reportGenerator.generateJsonReport(lastScanResult!!,
                File(reportsDir, "manual-report-$timestamp.json"))
            reportGenerator.generateCycloneDXReport(lastScanResult!!,
                File(reportsDir, "manual-report-$timestamp.xml"))

            sendMessage(sender, "Reports generated successfully!")
            sendMessage(sender, "Reports saved to: ${reportsDir.absolutePath}")

        } catch (e: Exception) {
            sendMessage(sender, "❌ Failed to generate reports: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Same flow as generateReports, writing only the JSON file.
     */
    fun generateJsonReport(sender: Any?) {
        if (lastScanResult == null) {
            sendMessage(sender, "No scan results available. Run a scan first!")
            return
        }

        try {
            val reportsDir = File("mods/Ph4n70mSecurity/reports")
            reportsDir.mkdirs()

            val timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))

            reportGenerator.generateJsonReport(lastScanResult!!,
                File(reportsDir, "json-report-$timestamp.json"))

            sendMessage(sender, "JSON report generated successfully!")
            sendMessage(sender, "Report saved to: ${reportsDir.absolutePath}")

        } catch (e: Exception) {
            sendMessage(sender, "❌ Failed to generate JSON report: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Same flow as generateReports, writing only the CycloneDX XML file.
     */
    fun generateCycloneDXReport(sender: Any?) {
        if (lastScanResult == null) {
            sendMessage(sender, "No scan results available. Run a scan first!")
            return
        }

        try {
            val reportsDir = File("mods/Ph4n70mSecurity/reports")
            reportsDir.mkdirs()

            val timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))

            reportGenerator.generateCycloneDXReport(lastScanResult!!,
                File(reportsDir, "cyclonedx-report-$timestamp.xml"))

            sendMessage(sender, "CycloneDX report generated successfully!")
            sendMessage(sender, "Report saved to: ${reportsDir.absolutePath}")

        } catch (e: Exception) {
            sendMessage(sender, "❌ Failed to generate CycloneDX report: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Builds the file and throws IllegalArgumentException unless its canonical path lies strictly
     * inside dir.
     */
    private fun reportFileIn(dir: File, name: String): File {
        val file = File(dir, name)
        // Canonical paths resolve "..", "." and symbolic links, so the comparison is between real
        // locations.
        val base = dir.canonicalFile.toPath()
        val resolved = file.canonicalFile.toPath()
        // For example, target "a/../../x" makes the name "targeted-scan-a/../../x-T.json", which
        // resolves to mods/Ph4n70mSecurity and fails startsWith; a name resolving to dir itself
        // fails the first check.
        require(resolved != base && resolved.startsWith(base)) { "Invalid report name: $name" }
        return file
    }

    /**
     * Every message goes to standard output with a fixed prefix, whichever sender is passed.
     */
    private fun sendMessage(sender: Any?, message: String) {
        println("[Ph4n70mSecurity] $message")
    }

    /**
     * Run startup security scan
     */
    private fun runStartupScan() {
        // Failures are caught and printed here, so nothing escapes to the scope.
        modScope.launch {
            try {
                println("Running startup security scan...")

                val vulnerabilities = securityScanner.performSecurityScan()
                lastScanResult = vulnerabilities

                // An empty list prints only the all-clear line; no summary, report or patch step
                // runs.
                if (vulnerabilities.isNotEmpty()) {
                    val summary = generateVulnerabilitySummary(vulnerabilities)

                    println("⚠️ Security scan found ${vulnerabilities.size} vulnerabilities!")
                    println("Critical: ${summary.criticalCount}, High: ${summary.highCount}")

                    // Generate console report
                    println(reportGenerator.generateTextReport(vulnerabilities))

                    // Check for auto-patches
                    val recommendations = patchAdvisor.generatePatchRecommendations(vulnerabilities)
                    // Only recommendations flagged patchAvailable count; the download goes to the
                    // patches folder and nothing is applied at startup.
                    if (recommendations.any { it.patchAvailable }) {
                        println("Auto-downloading ${recommendations.count { it.patchAvailable }} patches...")
                        val downloadResult = patchAdvisor.downloadPatches(recommendations, "mods/Ph4n70mSecurity/patches")
                        println("Downloaded ${downloadResult.successful.size} patches successfully")
                    }

                } else {
                    println("✅ Startup security scan completed - no vulnerabilities found!")
                }

            } catch (e: Exception) {
                println("❌ Startup security scan failed: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Run comprehensive security scan
     */
    fun runSecurityScan(sender: Any): Boolean {
        // Returns true on every path, including this refusal, whatever happens in the launched
        // scan.
        if (isScanning) {
            println("A security scan is already in progress!")
            return true
        }

        println("Starting security scan...")
        // Same guard as runTargetedScan; the two share the flag, so only one of them runs at a
        // time.
        isScanning = true

        modScope.launch {
            try {
                val vulnerabilities = securityScanner.performSecurityScan()
                lastScanResult = vulnerabilities

                // Generate reports
                val reportsDir = File("mods/Ph4n70mSecurity/reports")
                reportsDir.mkdirs()

                // Formats the same way as the other methods, with the formatter called on the time
                // instead of the reverse.
                val timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now())
                // This path writes the JSON report only; the text report is built here and printed
                // below.
                reportGenerator.generateJsonReport(vulnerabilities, File(reportsDir, "scan-$timestamp.json"))
                val consoleReport = reportGenerator.generateTextReport(vulnerabilities)

                // Report results
                withContext(Dispatchers.IO) {
                    println("Security scan completed!")

                    println("Found ${vulnerabilities.size} vulnerabilities")

                    if (vulnerabilities.isNotEmpty()) {
                        val summary = generateVulnerabilitySummary(vulnerabilities)
                        println("Critical: ${summary.criticalCount}")
                        println("High: ${summary.highCount}")
                        println("Medium: ${summary.mediumCount}")
                        println("Low: ${summary.lowCount}")

                        // Counts vulnerabilities flagged hasFix, which is separate from the
                        // patchAvailable flag on recommendations.
                        val fixableCount = vulnerabilities.count { it.hasFix }
                        if (fixableCount > 0) {
                            println("$fixableCount vulnerabilities can be patched!")
                            println("Use /securityscan patches to see details")
                        }
                    }

                    println(consoleReport)
                }

            } catch (e: Exception) {
                withContext(Dispatchers.IO) {
                    println("Security scan failed: ${e.message}")
                    println("Security scan failed: ${e.message}")
                    e.printStackTrace()
                }
            } finally {
                isScanning = false
            }
        }

        return true
    }

    /**
     * Show scan status and results
     */
    fun showScanStatus(sender: Any): Boolean {
        // Read once into a local so the null check smart-casts and a scan finishing meanwhile
        // cannot change what is printed.
        val vulnerabilities = lastScanResult

        if (vulnerabilities == null) {
            println("No security scan has been run yet.")
            return true
        }

        val summary = generateVulnerabilitySummary(vulnerabilities)

        println("Security Scan Status:")
        println("Last scan: ${DateTimeFormatter.ISO_INSTANT.format(lastScanTime!!)}")
        println("Vulnerabilities found: ${vulnerabilities.size}")

        // With an empty list only the all-clear line is printed, although the summary was already
        // built.
        if (vulnerabilities.isNotEmpty()) {
            println("Critical: ${summary.criticalCount}")
            println("High: ${summary.highCount}")
            println("Medium: ${summary.mediumCount}")
            println("Low: ${summary.lowCount}")

            val fixableCount = vulnerabilities.count { it.hasFix }
            println("Fixable: $fixableCount")
        } else {
            println("No vulnerabilities found! 🎉")
        }

        return true
    }

    /**
     * Show patch recommendations
     */
    fun showPatchRecommendations(sender: Any): Boolean {
        // Captured once; the recommendations below are built from this list even if a scan
        // replaces the field meanwhile.
        val vulnerabilities = lastScanResult

        if (vulnerabilities == null) {
            println("No security scan has been run yet. Run /securityscan scan first.")
            return true
        }

        if (vulnerabilities.isEmpty()) {
            println("No vulnerabilities found, no patches needed!")
            return true
        }

        // Recommendations are rebuilt from the stored vulnerabilities on every call rather than
        // cached.
        val recommendations = patchAdvisor.generatePatchRecommendations(vulnerabilities)

        println("Patch Recommendations:")
        println("Total: ${recommendations.size}")
        println("Available: ${recommendations.count { it.patchAvailable }}")

        // Total and Available above count every recommendation, but only the first ten are listed.
        recommendations.take(10).forEach { rec -> // Show first 10
            val priorityColor = when (rec.priority) {
                // when tests branches in order, so a priority equal to CRITICAL's value takes the
                // first branch; unmatched values fall to the last one.
                SeverityLevel.CRITICAL.priority -> "§c"
                SeverityLevel.HIGH.priority -> "§6"
                SeverityLevel.MEDIUM.priority -> "§e"
                SeverityLevel.LOW.priority -> "§a"
                else -> "§7"
            }

            // Uses the same priority matching as the code choice above, so an unmatched priority
            // prints as UNKNOWN with the § code 7.
            val priorityName = when (rec.priority) {
                SeverityLevel.CRITICAL.priority -> "CRITICAL"
                SeverityLevel.HIGH.priority -> "HIGH"
                SeverityLevel.MEDIUM.priority -> "MEDIUM"
                SeverityLevel.LOW.priority -> "LOW"
                else -> "UNKNOWN"
            }

            println("$priorityColor$priorityName: ${rec.vulnerabilityId}")
            if (rec.patchAvailable) {
                println("  Fix: ${rec.recommendedAction}")
            } else {
                // Falls back to a fixed text when the recommendation carries no reason.
                println("  ${rec.reason ?: "No patch available"}")
            }
        }

        if (recommendations.any { it.patchAvailable }) {
            println("Use /securityscan patches download to download available patches")
        }

        return true
    }

    /**
     * Download available patches
     */
    fun downloadPatches(sender: Any): Boolean {
        // The list taken here is the one the coroutine uses, even if a later scan replaces
        // lastScanResult first.
        val vulnerabilities = lastScanResult

        if (vulnerabilities == null) {
            println("No security scan has been run yet. Run /securityscan scan first.")
            return true
        }

        println("Downloading security patches...")

        // Errors are caught inside the coroutine and printed as one line, without a stack trace.
        modScope.launch {
            try {
                val recommendations = patchAdvisor.generatePatchRecommendations(vulnerabilities)
                val downloadResult = patchAdvisor.downloadPatches(recommendations, "mods/Ph4n70mSecurity/patches")

                withContext(Dispatchers.IO) {
                    println("Patch download completed!")

                    println("Successfully downloaded: ${downloadResult.successful.size}")
                    if (downloadResult.failed.isNotEmpty()) {
                        println("Failed to download: ${downloadResult.failed.size}")
                    }

                    if (downloadResult.successful.isNotEmpty()) {
                        println("Use /securityscan patches apply to apply downloaded patches")
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.IO) {
                    println("Patch download failed: ${e.message}")
                }
            }
        }

        return true
    }

    /**
     * Apply downloaded patches
     */
    fun applyPatches(sender: Any): Boolean {
        val vulnerabilities = lastScanResult

        if (vulnerabilities == null) {
            println("No security scan has been run yet. Run /securityscan scan first.")
            return true
        }

        println("Applying security patches...")

        modScope.launch {
            try {
                val recommendations = patchAdvisor.generatePatchRecommendations(vulnerabilities)
                val downloadResult = patchAdvisor.downloadPatches(recommendations, "mods/Ph4n70mSecurity/patches")
                // Each apply call downloads again from freshly built recommendations and applies
                // that download result, not one left by an earlier downloadPatches call.
                val applyResult = patchAdvisor.applyPatches(downloadResult, "mods/Ph4n70mSecurity/patches")

                withContext(Dispatchers.IO) {
                    println("Patch application completed!")

                    println("Successfully applied: ${applyResult.applied.size}")
                    if (applyResult.failed.isNotEmpty()) {
                        println("Failed to apply: ${applyResult.failed.size}")
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.IO) {
                    println("Patch application failed: ${e.message}")
                }
            }
        }

        return true
    }


    /**
     * Generate vulnerability summary
     */
    private fun generateVulnerabilitySummary(vulnerabilities: List<Vulnerability>): VulnerabilitySummary {
        // Severities with no entries fall back to 0. For example, [HIGH, HIGH, LOW] gives high 2,
        // low 1 and all others 0. totalVulnerabilities also includes UNKNOWN entries.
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

    companion object {
        /**
         * Assigned at the start of onInitialize; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: Ph4n70mSecurityMod

        /**
         * A compile-time constant, so it can be read without an instance.
         */
        const val MOD_ID = "ph4n70msecurity"
    }
}
