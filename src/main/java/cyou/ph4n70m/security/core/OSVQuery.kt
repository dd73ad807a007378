package cyou.ph4n70m.security.core

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Internal DTO for OSV API request.
 */
internal data class OSVQuery(
    @JsonProperty("package") val packageInfo: OSVPackage = OSVPackage(),
    val version: String = ""
)
