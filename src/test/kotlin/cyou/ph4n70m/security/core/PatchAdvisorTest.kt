/*
 * Checks that PatchAdvisor counts a patch as applied only when its downloaded file is copied into
 * an existing directory.
 */
package cyou.ph4n70m.security.core

import cyou.ph4n70m.security.core.model.Vulnerability
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class PatchAdvisorTest {
    private val advisor = PatchAdvisor()

    @Test
    fun `only copies that succeed count as applied`() {
        val dir = Files.createTempDirectory("patches").toFile()
        // V-3 has no recommended version, so only V-1 and V-2 yield downloads, as the size check
        // expects.
        val recommendations = advisor.generatePatchRecommendations(listOf(
            Vulnerability("V-1", "s", "HIGH", emptyList(), listOf("1.0"), "1.1"),
            Vulnerability("V-2", "s", "LOW", emptyList(), listOf("1.0"), "2.0"),
            Vulnerability("V-3", "s", "LOW", emptyList(), listOf("1.0"), null)
        ))
        val downloaded = advisor.downloadPatches(recommendations, File(dir, "downloads").path)
        assertEquals(2, downloaded.successful.size)

        // The missing directory is never created, so both copies fail and are listed in input
        // order.
        val missing = advisor.applyPatches(downloaded, File(dir, "missing").path)
        assertEquals(0, missing.applied.size)
        assertEquals(listOf("V-1", "V-2"), missing.failed.map { it.downloaded.recommendation.vulnerabilityId })

        val target = File(dir, "target").apply { mkdirs() }
        val applied = advisor.applyPatches(downloaded, target.path)
        assertEquals(2, applied.applied.size)
        assertEquals(0, applied.failed.size)
        // Each applied file is named patch-<id>.txt.
        assertEquals(setOf("patch-V-1.txt", "patch-V-2.txt"), target.list()!!.toSet())
    }
}
