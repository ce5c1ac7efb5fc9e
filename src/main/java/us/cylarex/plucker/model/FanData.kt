/*
 * Holds one fan's readings; every field is optional and defaults to null.
 */
package us.cylarex.plucker.model

data class FanData(
    val index: Int? = null,
    val position: String? = null,
    val rpm: Int? = null,
    val speedRatio: Double? = null,
)
