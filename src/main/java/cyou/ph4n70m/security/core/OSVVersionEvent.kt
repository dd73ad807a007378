/*
 * Holds a version event's fixed version, which is null when none is given.
 */
package cyou.ph4n70m.security.core

internal data class OSVVersionEvent(val fixed: String? = null)
