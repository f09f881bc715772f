/*
 * Log of id@at keys whose values are expiry times, now plus KEEP_MS (eight days), so seen and
 * alive compare values with now directly; a missing key reads as 0, never seen.
 */
package ru.garrato.familyassistant.notify

object ShownLog {
    const val KEEP_MS = 8L * 24 * 60 * 60 * 1000

    fun key(
        id: String,
        at: Long,
    ): String = "$id@$at"

    fun seen(
        log: Map<String, Long>,
        id: String,
        at: Long,
        now: Long,
    ): Boolean = (log[key(id, at)] ?: 0) > now

    fun marked(
        log: Map<String, Long>,
        id: String,
        at: Long,
        now: Long,
    ): Map<String, Long> = alive(log, now) + (key(id, at) to (now + KEEP_MS))

    fun alive(
        log: Map<String, Long>,
        now: Long,
    ): Map<String, Long> = log.filterValues { it > now }
}
