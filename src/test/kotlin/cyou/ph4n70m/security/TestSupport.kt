/*
 * Shared test helpers. OsvStandIn starts a Python process that answers OSV queries from the given
 * advisories and reports its URL. advisory builds the JSON for one advisory. ConsoleOutput copies
 * System.out, so a test can mark a position and wait for text printed after it. An OsvStandIn must
 * be closed, which stops the process and deletes its data file.
 */
package cyou.ph4n70m.security

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import kotlin.test.fail

/**
 * Runs stubs/osv/osv_server.py on a free port with the given advisories.
 */
class OsvStandIn(advisoriesJson: String) : AutoCloseable {
    private val data = File.createTempFile("advisories", ".json").apply { writeText(advisoriesJson) }
    private val process = ProcessBuilder(
        "python3", File(System.getProperty("basedir", "."), "stubs/osv/osv_server.py").path,
        "--port", "0", "--data", data.path
    ).redirectErrorStream(true).start()

    /**
     * The constructor blocks until the process prints its first line and takes the URL after
     * "listening on ". If the process ends without printing, the test fails.
     */
    val url: String = process.inputStream.bufferedReader().readLine()
        ?.substringAfter("listening on ") ?: fail("OSV stand-in did not start")

    override fun close() {
        process.destroy()
        process.waitFor()
        data.delete()
    }
}

/** An OSV advisory for one Maven package, affected from introduced until fixed. */
fun advisory(id: String, pkg: String, severity: String, introduced: String, fixed: String) = """
    {"id": "$id", "summary": "Summary of $id", "severity": [{"type": "Ubuntu", "score": "$severity"}],
     "references": [{"type": "WEB", "url": "https://example.org/$id"}],
     "affected": [{"package": {"ecosystem": "Maven", "name": "$pkg"},
                   "ranges": [{"type": "ECOSYSTEM", "events": [{"introduced": "$introduced"}, {"fixed": "$fixed"}]}]}]}
""".trimIndent()

/**
 * Keeps a copy of everything printed to System.out, so tests can wait for the mod's messages.
 */
object ConsoleOutput {
    private val copy = ByteArrayOutputStream()

    // The copy is installed on the object's first use, so only output printed after that is
    // captured.
    init {
        val original = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                original.write(b)
                // Server and test threads may print at once, so writes to copy and reads of it
                // share one lock.
                synchronized(copy) { copy.write(b) }
            }
        }, true, "UTF-8"))
    }

    fun mark(): Int = synchronized(copy) { copy.size() }

    /** Waits until [text] is printed after [mark] and returns what was printed since then. */
    fun await(mark: Int, text: String, seconds: Long = 120): String {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Each poll decodes the whole copy from mark onward, so text printed before mark can
            // never satisfy the wait.
            val since = synchronized(copy) { copy.toByteArray() }.let { String(it, mark, it.size - mark, Charsets.UTF_8) }
            if (text in since) return since
            if (System.currentTimeMillis() > deadline) fail("\"$text\" was not printed; got:\n$since")
            Thread.sleep(100)
        }
    }
}
