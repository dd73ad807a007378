/*
 * Identifies a Maven artifact; toCoordinateString gives "g:a:1.0", and equality compares all three
 * fields.
 */
package cyou.ph4n70m.security.core.model

data class MavenCoordinates(
    val groupId: String,
    val artifactId: String,
    val version: String
) {
    fun toCoordinateString(): String = "$groupId:$artifactId:$version"
}
