/*
 * Holds an address, port and optional MAC; `mac` has no default, so callers must pass it, even as
 * null.
 */
package us.cylarex.plucker.model

data class MinerEvent(
    val ip: String,
    val mac: String?,
    val port: Int
)
