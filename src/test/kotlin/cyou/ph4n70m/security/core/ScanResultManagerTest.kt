/*
 * Tests ScanResultManager, each test in a fresh temp directory. It covers saving and reloading
 * results, the bounded history with its severity summary, and the CVE ids gathered for each
 * vulnerability. vuln and result build minimal values, and result takes its patch recommendations
 * from the same vulnerabilities through PatchAdvisor.
 */
package cyou.ph4n70m.security.core

import cyou.ph4n70m.security.core.model.ArtifactInfo
import cyou.ph4n70m.security.core.model.MavenCoordinates
import cyou.ph4n70m.security.core.model.ScanInfo
import cyou.ph4n70m.security.core.model.SecurityScanResult
import cyou.ph4n70m.security.core.model.Vulnerability
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class ScanResultManagerTest {
    private fun vuln(id: String, severity: String, vararg references: String) =
        Vulnerability(id, "summary of $id", severity, references.toList(), listOf("1.0"), "1.1")

    private fun result(timestamp: String, vulnerabilities: List<Vulnerability>) = SecurityScanResult(
        timestamp = timestamp,
        scanInfo = ScanInfo(artifactsScanned = 1, scanDuration = "PT1S"),
        artifacts = listOf(ArtifactInfo(MavenCoordinates("g", "a", "1.0"), "/libs/a-1.0.jar", setOf("g.A"), "pom.properties")),
        vulnerabilities = vulnerabilities,
        patchRecommendations = PatchAdvisor().generatePatchRecommendations(vulnerabilities)
    )

    @Test
    fun `saved results load back and the history keeps the last 50`() {
        val manager = ScanResultManager(Files.createTempDirectory("results").toString())
        // UNKNOWN counts toward the total of 3 but toward none of C/H/M/L, giving "3
        // vulnerabilities (1C/1H/0M/0L)".
        val second = result("t2", listOf(vuln("A", "CRITICAL"), vuln("B", "HIGH"), vuln("C", "UNKNOWN")))
        manager.saveScanResult(result("t1", emptyList()))
        manager.saveScanResult(second)

        assertEquals(second, manager.loadLatestScanResult())
        assertEquals(
            listOf("0 vulnerabilities (0C/0H/0M/0L)", "3 vulnerabilities (1C/1H/0M/0L)"),
            manager.loadScanHistory().map { it.summary }
        )

        (3..51).forEach { manager.saveScanResult(result("t$it", emptyList())) }
        // t1 through t51 make 51 saved results. Keeping the last 50 drops t1, so t2 comes first,
        // which shows the history runs oldest first.
        val history = manager.loadScanHistory()
        assertEquals(50, history.size)
        assertEquals("t2", history.first().timestamp)
    }

    @Test
    fun `CVE ids come from the id and the references, each once`() {
        val manager = ScanResultManager(Files.createTempDirectory("results").toString())
        val details = manager.getVulnerabilityDetails(result("t", listOf(
            vuln("CVE-2020-1234", "HIGH", "https://nvd.example/CVE-2020-1234", "https://x.example/CVE-2021-98765 CVE-2022-1111"),
            vuln("GHSA-xxxx", "LOW", "https://x.example/advisory", "https://x.example/CVE-2023-0001")
        )))

        // CVE-2020-1234 appears in the id and in a reference but is listed once. CVE-2022-1111,
        // after a space in a reference, is expected to be left out. The GHSA id adds nothing.
        assertEquals(listOf(listOf("CVE-2020-1234", "CVE-2021-98765"), listOf("CVE-2023-0001")), details.map { it.cveIds })
    }
}
