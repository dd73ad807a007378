package cyou.ph4n70m.security.core.model

/**
 * A jar found on the classpath, its derived coordinates, and where they were read from.
 */
data class ArtifactInfo(
    val coordinates: MavenCoordinates,
    val jarPath: String,
    val classes: Set<String>,
    val source: String
)
