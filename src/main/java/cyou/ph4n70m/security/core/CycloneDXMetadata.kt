/*
 * Metadata block of a CycloneDX document: its timestamp and the generating tools.
 */
package cyou.ph4n70m.security.core

data class CycloneDXMetadata(
    val timestamp: String,
    val tools: List<CycloneDXTool>
)
