package cyou.ph4n70m.security.core

/**
 * Root of a CycloneDX JSON document.
 */
data class CycloneDXBOM(
    val bomFormat: String,
    val specVersion: String,
    val version: Int,
    val metadata: CycloneDXMetadata,
    val components: List<CycloneDXComponent>
)
