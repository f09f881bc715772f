/*
 * Keeps four JSON maps of string to long in one SharedPreferences: the general shown log, the log
 * of ids marked by the action path, the action-tag log and recent alert times. once and
 * onceActions read the current map, let ShownAttempts or ActionAttempts decide whether to show,
 * and save through commit so the caller learns whether the write stuck.
 */
package ru.garrato.familyassistant.notify

import android.content.SharedPreferences
import org.json.JSONObject

class ShownJournal(
    private val prefs: SharedPreferences,
    private val attempts: ShownAttempts = ShownAttempts(),
    private val actionAttempts: ActionAttempts = ActionAttempts(),
) {
    private companion object {
        const val SHOWN_KEY = "shown"
        const val ALERTS_KEY = "alerts"
        const val GENS_KEY = "actionGens"
        const val ACTIONS_KEY = "actions"
    }

    fun clear(): Boolean {
        attempts.reset()
        actionAttempts.reset()
        return prefs.edit().clear().commit()
    }

    private fun read(key: String): Map<String, Long> {
        // Missing or unparseable JSON reads as an empty map, and optLong turns non-numeric values
        // into 0, which ShownLog.alive drops.
        val json = runCatching { JSONObject(prefs.getString(key, "{}") ?: "{}") }.getOrDefault(JSONObject())
        return linkedMapOf<String, Long>().also { out -> json.keys().asSequence().forEach { out[it] = json.optLong(it) } }
    }

    private fun write(
        key: String,
        value: Map<String, Long>,
    ): Boolean = prefs.edit().putString(key, JSONObject(value).toString()).commit()

    fun once(
        id: String,
        at: Long,
        now: Long,
        show: () -> Boolean,
    ): Shown.Outcome {
        // id@at уже отмечен при показе действий.
        if (ShownLog.seen(read(GENS_KEY), id, at, now)) return Shown.Outcome.DUPLICATE
        return attempts.once(read(SHOWN_KEY), id, at, now, { write(SHOWN_KEY, it) }, show)
    }

    fun onceActions(
        id: String,
        at: Long,
        userId: String,
        householdId: String,
        actions: List<String>,
        now: Long,
        show: () -> Boolean,
    ): Shown.Outcome {
        // An id@at mark is only read or written when at is positive; general reports whether the
        // plain once path already recorded this id@at.
        val hasAt = at > 0
        val general = hasAt && ShownLog.seen(read(SHOWN_KEY), id, at, now)
        return actionAttempts.once(
            read(ACTIONS_KEY),
            ShownActions.space(userId, householdId),
            actions,
            now,
            { next ->
            val edit = prefs.edit().putString(ACTIONS_KEY, JSONObject(next).toString())
            // Отметка id@at пишется одним commit вместе с действиями.
            if (hasAt) edit.putString(GENS_KEY, JSONObject(ShownLog.marked(read(GENS_KEY), id, at, now)).toString())
            edit.commit()
        },
            show,
            general,
        )
    }

    fun shownActions(
        userId: String,
        householdId: String,
        since: Long,
        now: Long,
    ): List<Pair<String, Long>> = ShownActions.shownIn(read(ACTIONS_KEY), ShownActions.space(userId, householdId), since, now)

    fun dropActions(match: (String) -> Boolean): Boolean {
        actionAttempts.forget(match)
        val old = read(ACTIONS_KEY)
        val next = ShownActions.dropped(old, match)
        // Запись нужна, только если что-то удалено.
        return next.size == old.size || write(ACTIONS_KEY, next)
    }

    fun alertNow(
        group: String,
        now: Long,
    ): Boolean {
        val state = read(ALERTS_KEY)
        if (!AlertWindow.sounds(state[group], now)) return false
        // Keeps only groups alerted within the last AlertWindow.WINDOW_MS plus this one; true is
        // returned whether or not the commit succeeds.
        write(
            ALERTS_KEY,
            state.filter { (_, at) -> now - at < AlertWindow.WINDOW_MS } +
                (group to now),
        )
        return true
    }
}
