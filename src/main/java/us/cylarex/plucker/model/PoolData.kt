/*
 * Describes a pool: `url` and `user` default to empty strings, while the nullable status, flag and
 * counters default to null, unlike zero.
 */
package us.cylarex.plucker.model

data class PoolData(
    val url: String = "",
    val user: String = "",
    val status: String? = null,
    val enabled: Boolean? = null,
    val accepted: Long? = null,
    val rejected: Long? = null,
    val stale: Long? = null
)
