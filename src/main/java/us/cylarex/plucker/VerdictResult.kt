/*
 * Pairs a Verdict with the list of reasons supporting it.
 */
package us.cylarex.plucker

data class VerdictResult(val verdict: Verdict, val reasons: List<String>)
