/*
 * Keeps a map from household/id keys to expiry times and answers whether an id is still dismissed
 * at a given moment. The functions do not keep the map. Callers pass in the map and the time and
 * store the map that comes back. marked drops expired entries through alive, stamps the new ids
 * for KEEP_MS, and then trims the map to LIMIT entries.
 */
package ru.garrato.familyassistant.push

/**
 * Журнал отклонённых уведомлений: ключ «домохозяйство/ИД» → до какого момента
 * помнить. Записи стираются по сроку хранения и лимиту.
 */
object DismissedIds {
    /** Сколько помнить отклонённое: неделя. */
    internal const val KEEP_MS = 7L * 24 * 60 * 60 * 1000
    internal const val LIMIT = 500

    fun key(householdId: String, id: String) = "$householdId/$id"

    /** Отклонено ли уведомление: журнал — карта «ключ → до какого момента помнить». */
    fun dismissed(log: Map<String, Long>, householdId: String?, id: String, now: Long): Boolean {
        // A null or empty household, or an empty id, is never treated as dismissed.
        if (householdId.isNullOrEmpty() || id.isEmpty()) return false
        // A missing key reads as 0. Because the comparison is strict, an entry that expires
        // exactly at now is no longer dismissed.
        return (log[key(householdId, id)] ?: 0L) > now
    }

    /** Помечает отклонёнными и вычищает устаревшее и лишнее. */
    fun marked(
        log: Map<String, Long>, householdId: String, ids: Set<String>, now: Long,
    ): Map<String, Long> {
        val next = alive(log, now).toMutableMap()
        // Marking an id again renews its expiry. Empty ids are skipped.
        for (id in ids) if (id.isNotEmpty()) next[key(householdId, id)] = now + KEEP_MS
        if (next.size <= LIMIT) return next
        // Сверх лимита остаются записи с самым поздним сроком.
        val newest = next.entries.sortedByDescending { it.value }.take(LIMIT)
        return LinkedHashMap<String, Long>().apply { for ((k, v) in newest) put(k, v) }
    }

    /** Убрать уже неактуальное, не обновляя записи. */
    fun alive(log: Map<String, Long>, now: Long): Map<String, Long> {
        val out = LinkedHashMap<String, Long>()
        // Uses the same strict comparison as dismissed.
        for ((key, until) in log) if (until > now) out[key] = until
        return out
    }
}
