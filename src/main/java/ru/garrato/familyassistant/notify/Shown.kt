/*
 * Entry point that opens the shown-notification journal stored in the "fa_shown" preferences from
 * DirectBootStorage and runs every operation under JsonList.LOCK. Each call builds a new
 * ShownJournal but hands it the same ShownAttempts and ActionAttempts, so marks whose save failed
 * survive between calls within the process.
 */
package ru.garrato.familyassistant.notify

import android.content.Context
import ru.garrato.familyassistant.alarms.DirectBootStorage
import ru.garrato.familyassistant.util.JsonList

/**
 * Журнал показанных уведомлений: ключ reminderId@at в хранилище DirectBootStorage,
 * все операции идут под JsonList.LOCK.
 */
object Shown {
    /**
     * SHOWN: shown and saved; DUPLICATE: already recorded, so nothing new is shown; UNSAVED: the
     * mark is held in memory only because the commit failed; NOT_SHOWN: the show callback returned
     * false.
     */
    enum class Outcome {
        SHOWN,
        UNSAVED,
        DUPLICATE,
        NOT_SHOWN,
    }

    private const val PREFS = "fa_shown"

    private val attempts = ShownAttempts()
    private val actionAttempts = ActionAttempts()

    private fun journal(context: Context): ShownJournal =
        ShownJournal(DirectBootStorage.prefs(context, PREFS), attempts, actionAttempts)

    /** Выполняет блок над журналом под общим JsonList.LOCK. */
    fun <T> withJournal(
        context: Context,
        block: (ShownJournal) -> T,
    ): T = synchronized(JsonList.LOCK) { block(journal(context)) }

    fun clear(context: Context) {
        // check throws IllegalStateException when the commit fails, so a failed clear is not
        // silent.
        withJournal(context) { check(it.clear()) { "shown_clear_failed" } }
    }

    /** Список показанных action-тегов профиля начиная с since (под тем же JsonList.LOCK). */
    fun shownActions(
        context: Context,
        userId: String,
        householdId: String,
        since: Long,
    ): List<Pair<String, Long>> =
        withJournal(context) { it.shownActions(userId, householdId, since, System.currentTimeMillis()) }

    /** Сброс показанных действий для пространств, подходящих под match. */
    fun dropActions(
        context: Context,
        match: (String) -> Boolean,
    ) {
        withJournal(context) { check(it.dropActions(match)) { "shown_actions_drop_failed" } }
    }

    fun alertNow(
        context: Context,
        group: String,
    ): Boolean = withJournal(context) { it.alertNow(group, System.currentTimeMillis()) }
}
