/*
 * Holds one hashboard's readings in an immutable record. Every field is nullable and defaults to
 * null, so a caller can pass named arguments for only the values it has. Several quantities appear
 * both as a String and as a number, and nothing here keeps the two in agreement.
 */
package us.cylarex.plucker.model

data class HashboardData(
    val index: Int? = null,
    val id: String? = null,
    val name: String? = null,
    val slot: Int? = null,
    val chips: Int? = null,
    val enabled: Boolean? = null,
    val status: String? = null,
    val hashrate: String? = null,
    val hashrateGhs5s: Double? = null,
    val hashrateGhsAvg: Double? = null,
    val hashrateMhs5s: Double? = null,
    val hashrateMhsAvg: Double? = null,
    val frequency: String? = null,
    val frequencyMhz: Double? = null,
    val hwErrors: Long? = null,
    val chipStatus: String? = null,
    val temp: Double? = null,
    val tempChip: String? = null,
    val tempBoard: Double? = null,
    val tempInlet: Double? = null,
    val tempOutlet: Double? = null,
    val tempPcb: String? = null,
    val chipTempMin: Double? = null,
    val chipTempMax: Double? = null,
    val chipTempAvg: Double? = null,
    val serial: String? = null,
)
