/*
 * Holds one reference URL, which defaults to empty so construction needs no argument.
 */
package cyou.ph4n70m.security.core

internal data class OSVReference(val url: String = "")
