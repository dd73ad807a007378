/*
 * Holds an affected entry's version ranges; the list defaults to null when none are given.
 */
package cyou.ph4n70m.security.core

internal data class OSVAffected(
    val ranges: List<OSVVersionRange>? = null
)
