package us.cylarex.plucker.model

/**
 * Data collected from a single miner.
 */
data class MinerData(
    val firmwareType: String = "unknown",

    // System
    val ip: String = "",
    var mac: String? = null,
    var hostname: String? = null,
    var model: String? = null,
    var serial: String? = null,
    var firmware: String? = null,
    var uptimeSeconds: Long? = null,

    // Power state
    var isSleeping: Boolean = false,

    // Miner status
    var minerStatus: Int? = null,
    var bosminerUptime: Long? = null,
    var sleepReason: String? = null,
    var workMode: String? = null,

    // Hashrate (GH/s)
    var hashrateGhs5s: Double? = null,
    var hashrateGhsAvg: Double? = null,
    var hashrateGhs30m: Double? = null,
    var hashrateGhs15s: Double? = null,
    var hashrateGhs1m: Double? = null,
    var hashrateGhs15m: Double? = null,
    var hashrateGhs1h: Double? = null,
    var hashrateGhs24h: Double? = null,
    // Hashrate (MH/s)
    var hashrateMhs5s: Double? = null,
    var hashrateMhsAvg: Double? = null,
    var hashrateMhs1m: Double? = null,
    var hashrateMhs15m: Double? = null,
    var targetHashrate: Double? = null,
    var targetHashrateGhs: Double? = null,
    var targetHashrateMhs: Double? = null,

    // Performance / Tuning
    var frequency: String? = null,
    var targetFrequency: String? = null,
    var powerWatts: Double? = null,
    var powerLimit: Double? = null,
    var powerMode: String? = null,
    var efficiencyJth: Double? = null,
    var efficiency: String? = null,

    // Pool shares
    var accepted: Long? = null,
    var rejected: Long? = null,
    var stale: Long? = null,
    var hwErrors: Long? = null,
    var poolRejectedPct: Double? = null,
    var poolStalePct: Double? = null,
    var bestShare: Long? = null,

    // Temperatures
    var boardTemps: List<Double>? = null,
    var boardTemp: Double? = null,
    var boardTempMax: Double? = null,
    var chipTempMin: Double? = null,
    var chipTempMax: Double? = null,
    var chipTempAvg: Double? = null,

    // Environmental sensors
    var envTemp: Double? = null,

    // Fans
    var fans: List<FanData>? = null,
    var fanIn: Int? = null,
    var fanOut: Int? = null,

    // Hashboards
    var hashboards: List<HashboardData>? = null,
    var totalChips: Int? = null,

    var fanCount: Int? = null,

    // Pools
    var pools: List<PoolData>? = null,

    // Errors
    var activeErrors: List<MinerError>? = null,
    var errorCodes: List<String>? = null,

    // Braiins OS+ and PSU
    var isBraiinsPlus: Boolean? = null,
    var psuModel: String? = null,
    var psuSerial: String? = null,
    var psuPowerIn: Double? = null,
    var psuVoltageIn: Double? = null,
    var psuFanSpeed: Int? = null,
    var psuTemp: Double? = null,

    // Collection errors
    val errors: MutableMap<String, String> = mutableMapOf(),
)
