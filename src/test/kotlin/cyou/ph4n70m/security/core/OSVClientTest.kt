/*
 * Runs OSVClient, directly and through SecurityScanner, against a local OSV server process fed
 * with advisories written here. The first test ties its advisories to the jackson-databind version
 * actually loaded, so the scan finds that jar without a fixed version in the test. The second test
 * checks which queried versions fall inside one range.
 */
package cyou.ph4n70m.security.core

import com.fasterxml.jackson.databind.cfg.PackageVersion
import cyou.ph4n70m.security.OsvStandIn
import cyou.ph4n70m.security.advisory
import cyou.ph4n70m.security.core.model.MavenCoordinates
import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class OSVClientTest {
    private val databind = "com.fasterxml.jackson.core:jackson-databind"
    /**
     * PackageVersion reports the loaded jackson-databind's own version, which is what the
     * classpath scan will find for that jar.
     */
    private val databindVersion = PackageVersion.VERSION.toString()

    @Test
    fun `a scan returns the advisories that cover a jar on the classpath and fails without OSV`() {
        // TEST-IN starts at the current version, so it applies; TEST-OUT is fixed at that version,
        // so it must not.
        val osv = OsvStandIn(
            "[" + advisory("TEST-IN", databind, "high", databindVersion, "99.0") + "," +
                advisory("TEST-OUT", databind, "critical", "0", databindVersion) + "]"
        )
        System.setProperty("ph4n70msecurity.osv.url", osv.url)
        try {
            // use closes the server right after the first scan, so the second scan meets a closed
            // port while the property still points there, and must throw IOException.
            val found = osv.use { runBlocking { SecurityScanner().performSecurityScan() } }

            assertEquals(listOf("TEST-IN"), found.map { it.id })
            assertEquals("HIGH", found.single().severity)
            assertEquals("99.0", found.single().recommendedVersion)
            assertEquals(listOf(databindVersion), found.single().affectedVersions)

            assertFailsWith<IOException> { runBlocking { SecurityScanner().performSecurityScan() } }
        } finally {
            // Clearing the property lets later OSVClient instances use their default URL again.
            System.clearProperty("ph4n70msecurity.osv.url")
        }
    }

    @Test
    fun `a range covers its introduced version and stops before its fixed one, comparing numbers as numbers`() {
        OsvStandIn("[" + advisory("TEST-RANGE", "g:a", "low", "1.0", "1.4.2") + "]").use { osv ->
            val client = OSVClient(osv.url)
            val versions = listOf("0.9", "1.0", "1.4.1", "1.4.2", "1.10")
            val found = runBlocking { client.batchQueryVulnerabilities(versions.map { MavenCoordinates("g", "a", it) }) }
            client.close()

            // 1.0 counts because introduced is inclusive, and 1.4.2 does not because fixed is
            // exclusive. 1.10 is above 1.4.2, since parts compare as numbers and not as text.
            assertEquals(
                mapOf("0.9" to 0, "1.0" to 1, "1.4.1" to 1, "1.4.2" to 0, "1.10" to 0),
                found.mapKeys { it.key.version }.mapValues { it.value.size }
            )
        }
    }
}
