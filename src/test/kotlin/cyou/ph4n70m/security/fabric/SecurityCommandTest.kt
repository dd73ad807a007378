/*
 * End-to-end tests of the securityscan console commands. The mod is loaded through ServerStandIn
 * against a local OSV server whose one advisory covers jackson-databind below 99.0, and
 * ConsoleOutput captures what the mod prints. command runs one line and waits for a message.
 * startServer clears the mods folder, points the mod at OSV and loads it. Files land under
 * mods/Ph4n70mSecurity in the working directory. All tests share the server started once in
 * BeforeAll, so later tests see the files and scan results of earlier ones.
 */
package cyou.ph4n70m.security.fabric

import cyou.ph4n70m.security.ConsoleOutput
import cyou.ph4n70m.security.OsvStandIn
import cyou.ph4n70m.security.advisory
import net.fabricmc.loader.ServerStandIn
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Runs a console line through SecurityCommand and waits for [waitFor]; returns what was printed. */
internal fun command(line: String, waitFor: String): String {
    val mark = ConsoleOutput.mark()
    // execute must accept the line; taking mark first means the wait sees only output printed
    // after the command, even from other threads.
    assertTrue(SecurityCommand.execute(line, "Server"))
    return ConsoleOutput.await(mark, waitFor)
}

/** Loads the mod as the server stand-in does, against OSV at [osvUrl], and waits for [waitFor]. */
internal fun startServer(osvUrl: String, waitFor: String): String {
    // Deleting mods first makes sure the reports and patch notes checked later come from this run.
    File("mods").deleteRecursively()
    System.setProperty("ph4n70msecurity.osv.url", osvUrl)
    val mark = ConsoleOutput.mark()
    // Loading runs the mod's start-up scan, whose printed messages the caller waits for.
    ServerStandIn.loadMods()
    return ConsoleOutput.await(mark, waitFor)
}

class SecurityCommandTest {
    companion object {
        private val reports = File("mods/Ph4n70mSecurity/reports")
        private val patchNote = File("mods/Ph4n70mSecurity/patches/patch-TEST-FIX.txt")
        private val osv = OsvStandIn(
            "[" + advisory("TEST-FIX", "com.fasterxml.jackson.core:jackson-databind", "high", "0", "99.0") + "]"
        )
        private lateinit var startup: String
        /**
         * Recorded at start-up, before the download test deletes the note, so the first test does
         * not depend on test order.
         */
        private var startupWrotePatchNote = false

        @JvmStatic
        @BeforeAll
        fun start() {
            // Waiting for the download result means the start-up run has finished before any test
            // sends a command.
            startup = startServer(osv.url, "Downloaded 1 patches successfully")
            startupWrotePatchNote = patchNote.isFile
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            osv.close()
            System.clearProperty("ph4n70msecurity.osv.url")
        }
    }

    private fun reportFiles() = reports.list().orEmpty().toList()

    @Test
    fun `the start-up scan prints its report and writes patch notes`() {
        assertContains(startup, "SECURITY SCAN REPORT")
        assertContains(startup, "High: TEST-FIX")
        assertContains(startup, "TEST-FIX -> 99.0")
        assertTrue(startupWrotePatchNote)
    }

    @Test
    fun `scan writes a JSON report`() {
        val printed = command("securityscan scan", "Use /securityscan patches to see details")
        assertContains(printed, "Found 1 vulnerabilities")
        assertTrue(reportFiles().any { it.startsWith("scan-") && it.endsWith(".json") })
    }

    @Test
    fun `a targeted scan writes JSON and CycloneDX reports and refuses a name leading outside`() {
        command("/securityscan scan mytarget", "Targeted scan completed! Found 1 vulnerabilities")
        val targeted = reportFiles().filter { it.startsWith("targeted-scan-mytarget-") }
        // Each targeted scan is expected to write one .json and one .xml report, both named after
        // the target.
        assertEquals(setOf("json", "xml"), targeted.map { it.substringAfterLast('.') }.toSet())

        // A target with path segments is refused before anything is written, so no x- file appears
        // in the mod folder.
        command("securityscan scan /../../x", "Targeted scan failed: Invalid report name")
        assertFalse(File("mods/Ph4n70mSecurity").list()!!.any { it.startsWith("x-") })
    }

    @Test
    fun `status and patches print counts and recommendations`() {
        val status = command("securityscan status", "Fixable: 1")
        assertContains(status, "Vulnerabilities found: 1")
        assertContains(status, "High: 1")
        val lastScan = Regex("Last scan: .*")
        // Two status calls in a row must print the same Last scan line, so status must not start a
        // new scan.
        assertEquals(lastScan.find(status)!!.value, lastScan.find(command("securityscan status", "Fixable: 1"))!!.value)

        val patches = command("securityscan patches", "Use /securityscan patches download")
        assertContains(patches, "Total: 1")
        assertContains(patches, "Available: 1")
        // Checks the exact layout: the id line, then the fix line indented by two spaces.
        assertContains(patches, "HIGH: TEST-FIX\n  Fix: Update to version 99.0")
    }

    @Test
    fun `patches download writes a patch note and patches apply counts what it applied`() {
        // Deleting the note first shows that the download command itself writes it.
        patchNote.delete()
        command("securityscan patches download", "Successfully downloaded: 1")
        assertContains(patchNote.readText(), "Recommended Action: Update to version 99.0")

        val applied = command("securityscan patches apply", "Successfully applied: 1")
        assertFalse("Failed to apply" in applied)
    }

    @Test
    fun `report commands write their files`() {
        command("securityscan report", "Reports generated successfully!")
        command("securityscan report json", "JSON report generated successfully!")
        command("securityscan report cyclonedx", "CycloneDX report generated successfully!")
        val files = reportFiles()
        // report writes both JSON and XML, and each other report command writes its own prefix.
        listOf("manual-report-.*\\.json", "manual-report-.*\\.xml", "json-report-.*\\.json", "cyclonedx-report-.*\\.xml")
            .forEach { pattern -> assertTrue(files.any { it.matches(Regex(pattern)) }, pattern) }
        val bom = File(reports, files.first { it.startsWith("cyclonedx-report-") }).readText()
        assertContains(bom, "\"bomFormat\" : \"CycloneDX\"")
        assertContains(bom, "\"id\" : \"TEST-FIX\"")
    }

    @Test
    fun `other lines get the usage or are not securityscan commands`() {
        // "patches later" is neither a known subcommand nor a targeted scan, so the usage is
        // printed, and execute still returns true, as command asserts.
        command("securityscan patches later", "Usage: /securityscan scan [target] | status")
        // A line for another command returns false and prints nothing of its own.
        assertFalse(SecurityCommand.execute("say hello", "Server"))
    }
}

class SecurityCommandWithoutOsvTest {
    @Test
    fun `before any scan has finished, status and reports say so, and a failed scan is reported`() {
        // The server is closed as soon as it starts, so its URL points at a port with no listener
        // and every OSV query fails.
        val stopped = OsvStandIn("[]").apply { close() }
        try {
            startServer(stopped.url, "Startup security scan failed")
            command("securityscan status", "No security scan has been run yet.")
            command("securityscan report", "No scan results available. Run a scan first!")
            // An explicit scan also fails here and must print the failure message instead of a
            // report.
            command("securityscan scan", "Security scan failed:")
        } finally {
            System.clearProperty("ph4n70msecurity.osv.url")
        }
    }
}
