package cyou.ph4n70m.security.core

/**
 * Root OSV API response.
 */
internal data class OSVResponse(val vulns: List<OSVVulnerability>? = null)
