/*
 * Holds an optional message and an optional list of codes; both default to null, so it can be
 * built with neither.
 */
package us.cylarex.plucker.model

data class MinerError(
    val message: String? = null,
    val codes: List<String>? = null
)
