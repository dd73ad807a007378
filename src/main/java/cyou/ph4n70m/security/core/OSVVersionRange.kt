/*
 * Wraps a version range's events, which default to null rather than empty.
 */
package cyou.ph4n70m.security.core

internal data class OSVVersionRange(val events: List<OSVVersionEvent>? = null)
