/*
 * The four outcomes MinerVerdict.evaluate can give a miner.
 */
package us.cylarex.plucker

enum class Verdict { GOOD, WARN, PULL, SLEEPING }
