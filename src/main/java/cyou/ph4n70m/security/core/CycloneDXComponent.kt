/*
 * One CycloneDX component with its vulnerabilities; Jackson writes bom_ref under the JSON key
 * bom-ref.
 */
package cyou.ph4n70m.security.core

import com.fasterxml.jackson.annotation.JsonProperty

data class CycloneDXComponent(
    val type: String,
    @get:JsonProperty("bom-ref") val bom_ref: String,
    val name: String,
    val version: String,
    val vulnerabilities: List<CycloneDXVulnerability>
)
