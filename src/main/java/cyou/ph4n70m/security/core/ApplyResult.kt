/*
 * Holds the outcome of one patch-apply run: successes, failures, request count.
 */
package cyou.ph4n70m.security.core

data class ApplyResult(
    val applied: List<AppliedPatch>,
    val failed: List<FailedApplication>,
    val totalRequested: Int
)
