/*
 * Pairs a severity type with a score that may be null.
 */
package cyou.ph4n70m.security.core

internal data class OSVSeverity(val type: String = "", val score: String? = null)
