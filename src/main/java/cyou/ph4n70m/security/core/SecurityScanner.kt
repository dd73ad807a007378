package cyou.ph4n70m.security.core

import cyou.ph4n70m.security.core.model.ArtifactInfo
import cyou.ph4n70m.security.core.model.Vulnerability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Main security scanner that coordinates artifact scanning and vulnerability detection
 */
class SecurityScanner(
    private val artifactScanner: ArtifactScanner = ArtifactScanner()
) {

    /**
     * Perform complete security scan
     */
    suspend fun performSecurityScan(): List<Vulnerability> {
        // Scan artifacts from classpath
        val artifacts = scanArtifacts()
        println("Found ${artifacts.size} artifacts to scan")

        // Query vulnerabilities for all artifacts
        val coordinates = artifacts.map { it.coordinates }
        val vulnClient = OSVClient()
        val vulnerabilityResults = try {
            vulnClient.batchQueryVulnerabilities(coordinates)
        } finally {
            vulnClient.close()
        }

        // Per-key lists are concatenated without removing duplicates.
        val allVulnerabilities = vulnerabilityResults.values.flatten()

        println("Total vulnerabilities found: ${allVulnerabilities.size}")

        return allVulnerabilities
    }

    /**
     * Scan artifacts from classpath
     */
    private suspend fun scanArtifacts(): List<ArtifactInfo> {
        // Classpath scanning blocks, so it runs on the IO dispatcher rather than on the caller's
        // thread.
        return withContext(Dispatchers.IO) {
            artifactScanner.scanClasspath()
        }
    }
}
