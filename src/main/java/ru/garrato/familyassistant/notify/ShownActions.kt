/*
 * Pure helpers for the action-tag log, a map from "userId:householdId|tag" keys to the time a tag
 * was shown. ShownJournal reads the map from preferences, passes it through these functions and
 * writes the result back. Entries expire KEEP_MS after their show time, and the map is capped at
 * LIMIT entries by dropping the oldest ones.
 */
package ru.garrato.familyassistant.notify

/**
 * Журнал показанных action-тегов: ключ "userId:householdId|tag" → время показа.
 */
object ShownActions {
    /** Жёсткий предел размера журнала. */
    const val LIMIT = 2000

    /** Не больше тегов на один показ. */
    const val MAX_PER_SHOW = 16

    /** Пространство профиля. */
    fun space(
        userId: String,
        householdId: String,
    ): String = "$userId:$householdId"

    fun key(
        space: String,
        tag: String,
    ): String = "$space|$tag"

    /**
     * Cuts at the last '|', which gives the space because parse keeps '|' out of tags.
     */
    fun spaceOf(key: String): String = key.substringBeforeLast("|")

    /** Потолок длины тега; теги без `|` (`|` - разделитель ключа), повторы схлопнуты. */
    private const val MAX_TAG = 64

    fun parse(raw: List<String?>): List<String> =
        raw
            .asSequence()
            .filterNotNull()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.length <= MAX_TAG && '|' !in it }
            .distinct()
            .take(MAX_PER_SHOW)
            .toList()

    /** Ещё нет ключа в живом журнале профиля. */
    fun unseen(
        log: Map<String, Long>,
        space: String,
        tags: List<String>,
        now: Long,
    ): List<String> {
        val live = alive(log, now)
        return tags.filter { key(space, it) !in live }
    }

    /**
     * Помечает теги показанными в момент now. При переполнении предела
     * сохраняются самые свежие из старых записей.
     */
    fun marked(
        log: Map<String, Long>,
        space: String,
        tags: List<String>,
        now: Long,
    ): Map<String, Long> {
        // Worked case: 1995 live old entries and 10 fresh tags give 2005 > 2000, so the 1990
        // newest old entries are kept alongside the 10 fresh ones; re-marked tags are removed from
        // old first so they are not counted twice.
        val fresh = tags.associate { key(space, it) to now }
        val old = alive(log, now).minus(fresh.keys)
        if (old.size + fresh.size <= LIMIT) return old + fresh
        return old.entries
            .sortedByDescending { it.value }
            .take((LIMIT - fresh.size).coerceAtLeast(0))
            .associate { it.key to it.value } + fresh
    }

    /** Теги профиля (хвост после последнего | в ключе), показанные не раньше since. */
    fun shownIn(
        log: Map<String, Long>,
        space: String,
        since: Long,
        now: Long,
    ): List<Pair<String, Long>> =
        alive(log, now)
            .filterKeys { spaceOf(it) == space }
            .filterValues { it >= since }
            .map { (k, v) -> k.substringAfterLast("|") to v }

    /** Журнал без записей тех пространств, что подходят под match. */
    fun dropped(
        log: Map<String, Long>,
        match: (String) -> Boolean,
    ): Map<String, Long> = log.filterKeys { !match(spaceOf(it)) }

    /**
     * Unlike ShownLog, values here are show times, so KEEP_MS is added before comparing with now.
     */
    fun alive(
        log: Map<String, Long>,
        now: Long,
    ): Map<String, Long> = log.filterValues { it + ShownLog.KEEP_MS > now }
}
