/*
 * Turns Maven coordinates into OSV queries and OSV answers into the program's Vulnerability
 * records. batchQueryVulnerabilities runs one blocking POST per coordinate, in list order, on the
 * IO dispatcher. For each one, queryVulnerabilities builds the JSON body, checks the status and
 * parses the reply, and toVulnerability maps each advisory it returns. The one OkHttp client and
 * Jackson mapper serve every call until close is called.
 */
package cyou.ph4n70m.security.core

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import cyou.ph4n70m.security.core.model.MavenCoordinates
import cyou.ph4n70m.security.core.model.SeverityLevel
import cyou.ph4n70m.security.core.model.Vulnerability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Asks the OSV vulnerability API about Maven artifacts. The system property
 * ph4n70msecurity.osv.url replaces the public API's base URL.
 */
class OSVClient(
    private val baseUrl: String = System.getProperty("ph4n70msecurity.osv.url", "https://api.osv.dev")
) {
    private val httpClient = OkHttpClient()

    /**
     * Unknown fields are ignored, so extra fields in OSV replies do not make parsing fail.
     */
    private val mapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * One query per coordinate. A refused connection or a non-2xx answer throws.
     */
    suspend fun batchQueryVulnerabilities(coordinates: List<MavenCoordinates>): Map<MavenCoordinates, List<Vulnerability>> =
        withContext(Dispatchers.IO) {
            // If one query throws, the whole batch throws and no partial map is returned;
            // duplicate coordinates are queried twice but keep one key, holding the later result.
            coordinates.associateWith { queryVulnerabilities(it) }
        }

    private fun queryVulnerabilities(coordinates: MavenCoordinates): List<Vulnerability> {
        // OSV names Maven packages groupId:artifactId, so g, a, 1.0 is sent as package "g:a" in
        // ecosystem "Maven" at version "1.0".
        val query = OSVQuery(OSVPackage("${coordinates.groupId}:${coordinates.artifactId}", "Maven"), coordinates.version)
        // trimEnd lets a base URL with or without a trailing slash give the same .../v1/query
        // address.
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/v1/query")
            .post(mapper.writeValueAsString(query).toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response even when the status check below throws.
        val answer = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("OSV query for ${coordinates.toCoordinateString()} failed: HTTP ${response.code}")
            }
            mapper.readValue<OSVResponse>(response.body.string())
        }
        // A reply without a vulns field gives an empty list rather than failing.
        return answer.vulns.orEmpty().map { toVulnerability(it, coordinates.version) }
    }

    private fun toVulnerability(vuln: OSVVulnerability, queriedVersion: String): Vulnerability {
        // Only the first severity entry's score is read; with no entry, fromString gets an empty
        // string.
        val score = vuln.severity?.firstOrNull()?.score
        // affectedVersions holds just the queried version, not OSV's ranges. recommendedVersion is
        // the first "fixed" event found across all affected ranges, or null when none has one; the
        // tests expect "99.0" from a range fixed at 99.0.
        return Vulnerability(
            id = vuln.id,
            summary = vuln.summary ?: "",
            severity = SeverityLevel.fromString(score ?: "").name,
            references = vuln.references.orEmpty().map { it.url },
            affectedVersions = listOf(queriedVersion),
            recommendedVersion = vuln.affected.orEmpty()
                .flatMap { it.ranges.orEmpty() }
                .flatMap { it.events.orEmpty() }
                .firstNotNullOfOrNull { it.fixed }
        )
    }

    /**
     * Stops the client's threads and closes its pooled connections.
     */
    fun close() {
        httpClient.dispatcher.executorService.shutdown()
        httpClient.connectionPool.evictAll()
    }
}
