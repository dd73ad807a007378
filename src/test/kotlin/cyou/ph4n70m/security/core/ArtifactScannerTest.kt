/*
 * Tests how ArtifactScanner derives Maven coordinates from jars built on the fly in a temp
 * directory. jar writes the given entries, with an optional manifest, and manifest sets the main
 * attributes. The tests cover three things: a classpath scan through the context class loader, the
 * order of sources scanJarFile falls back through, and how names map to coordinates.
 */
package cyou.ph4n70m.security.core

import cyou.ph4n70m.security.core.model.MavenCoordinates
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ArtifactScannerTest {
    /**
     * The space in the directory name puts a space in every jar path, which the first test relies
     * on.
     */
    private val dir = Files.createTempDirectory("my server").toFile()
    private val pomProperties = "META-INF/maven/org.spaced/spaced-lib/pom.properties" to
        "groupId=org.spaced\nartifactId=spaced-lib\nversion=1.2.3\n".toByteArray()

    /**
     * Each entry is written without an explicit close; putNextEntry closes the previous one, and
     * use closes the last.
     */
    private fun jar(name: String, manifest: Manifest?, vararg entries: Pair<String, ByteArray>) =
        File(dir, name).also { file ->
            val out = file.outputStream()
            (if (manifest == null) JarOutputStream(out) else JarOutputStream(out, manifest)).use { jar ->
                entries.forEach { (entry, bytes) -> jar.putNextEntry(ZipEntry(entry)); jar.write(bytes) }
            }
        }

    private fun manifest(vararg attributes: Pair<String, String>) = Manifest().apply {
        mainAttributes.putValue("Manifest-Version", "1.0")
        attributes.forEach { (name, value) -> mainAttributes.putValue(name, value) }
    }

    @Test
    fun `a jar under a folder whose name has a space is scanned`() {
        val someClass = "cyou/ph4n70m/security/core/model/MavenCoordinates.class"
        // The jar holds pom.properties and one real class file copied from the test classpath, so
        // the class is loaded from that jar.
        val jar = jar("spaced-lib-1.2.3.jar", null, pomProperties,
            someClass to javaClass.getResourceAsStream("/$someClass")!!.readBytes())
        val thread = Thread.currentThread()
        val previous = thread.contextClassLoader
        // No parent, so the class is loaded from the jar and the scan sees that jar alone.
        thread.contextClassLoader = URLClassLoader(arrayOf(jar.toURI().toURL()), null)
        // finally restores the previous loader even if the scan throws, so other tests keep the
        // normal classpath.
        val artifacts = try {
            ArtifactScanner().scanClasspath()
        } finally {
            thread.contextClassLoader = previous
        }

        assertContains(artifacts.map { it.coordinates }, MavenCoordinates("org.spaced", "spaced-lib", "1.2.3"))
    }

    @Test
    fun `scanJarFile reads pom properties, then the manifest, then the file name`() {
        val scanner = ArtifactScanner()
        val manifest = manifest("Bundle-SymbolicName" to "org.example.widgets", "Bundle-Version" to "2.0.1")
        // The three jars step through the fallbacks. renamed.jar has pom.properties and a
        // manifest, renamed-too.jar only a manifest, and widgets-3.1.4.jar neither, so each one
        // reaches the next source.
        val found = listOf(
            jar("renamed.jar", manifest, pomProperties),
            jar("renamed-too.jar", manifest),
            jar("widgets-3.1.4.jar", null)
        ).map { scanner.scanJarFile(it.path)?.let { info -> info.source to info.coordinates } }

        // The assertions expect Bundle-SymbolicName org.example.widgets to split into group
        // org.example and artifact widgets, and the name widgets-3.1.4 to give an unknown group
        // with version 3.1.4.
        assertEquals(listOf(
            "pom.properties" to MavenCoordinates("org.spaced", "spaced-lib", "1.2.3"),
            "MANIFEST.MF" to MavenCoordinates("org.example", "widgets", "2.0.1"),
            "filename (version extracted)" to MavenCoordinates("unknown", "widgets", "3.1.4")
        ), found)
        // A path that does not exist yields null instead of an exception.
        assertNull(scanner.scanJarFile(File(dir, "absent.jar").path))
    }

    @Test
    fun `names match the tables by whole words only, and bundle directives are dropped`() {
        val scanner = ArtifactScanner()
        // The expected results show four rules. Maven-* attributes are taken as they stand, and
        // ";singleton:=true" is cut from the symbolic name. optional-widgets gets no group from
        // the word widgets. netty-handler-proxy gets group io.netty.
        val found = listOf(
            jar("api.jar", manifest("Maven-GroupId" to "org.junit.jupiter", "Maven-ArtifactId" to "junit-jupiter-api",
                "Maven-Version" to "5.14.1")),
            jar("bundle.jar", manifest("Bundle-SymbolicName" to "org.example.widgets;singleton:=true",
                "Bundle-Version" to "2.0.1")),
            jar("optional-widgets-1.0.0.jar", null),
            jar("netty-handler-proxy-4.1.0.jar", null)
        ).map { scanner.scanJarFile(it.path)?.coordinates }

        assertEquals(listOf(
            MavenCoordinates("org.junit.jupiter", "junit-jupiter-api", "5.14.1"),
            MavenCoordinates("org.example", "widgets", "2.0.1"),
            MavenCoordinates("unknown", "optional-widgets", "1.0.0"),
            MavenCoordinates("io.netty", "netty-handler-proxy", "4.1.0")
        ), found)
    }
}
