package cyou.ph4n70m.security.core

import cyou.ph4n70m.security.core.model.MavenCoordinates
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import kotlin.test.Test
import kotlin.test.assertContains

class ArtifactScannerTest {
    @Test
    fun `a jar under a folder whose name has a space is scanned`() {
        val jar = File(Files.createTempDirectory("my server").toFile(), "spaced-lib-1.2.3.jar")
        JarOutputStream(jar.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("META-INF/maven/org.spaced/spaced-lib/pom.properties"))
            out.write("groupId=org.spaced\nartifactId=spaced-lib\nversion=1.2.3\n".toByteArray())
            val someClass = "cyou/ph4n70m/security/core/model/MavenCoordinates.class"
            out.putNextEntry(ZipEntry(someClass))
            out.write(javaClass.getResourceAsStream("/$someClass")!!.readBytes())
        }
        val thread = Thread.currentThread()
        val previous = thread.contextClassLoader
        // No parent, so the class is loaded from the jar and the scan sees that jar alone.
        thread.contextClassLoader = URLClassLoader(arrayOf(jar.toURI().toURL()), null)
        val artifacts = try {
            ArtifactScanner().scanClasspath()
        } finally {
            thread.contextClassLoader = previous
        }

        assertContains(artifacts.map { it.coordinates }, MavenCoordinates("org.spaced", "spaced-lib", "1.2.3"))
    }
}
