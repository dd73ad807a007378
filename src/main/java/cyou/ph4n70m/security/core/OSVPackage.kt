package cyou.ph4n70m.security.core

/**
 * Package of an OSV query: name is groupId:artifactId for the Maven ecosystem.
 */
internal data class OSVPackage(val name: String = "", val ecosystem: String = "")
