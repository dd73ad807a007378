/*
 * One tool entry in CycloneDX metadata, given by vendor, name and version.
 */
package cyou.ph4n70m.security.core

data class CycloneDXTool(
    val vendor: String,
    val name: String,
    val version: String
)
