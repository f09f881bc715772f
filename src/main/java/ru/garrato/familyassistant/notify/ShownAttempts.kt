/*
 * Wraps one show-and-record step with an in-memory copy of the last log whose save failed, so a
 * later call can retry the save without showing again.
 */
package ru.garrato.familyassistant.notify

/** Помнит отметки показа, которые не удалось сохранить, до следующей попытки записи. */
class ShownAttempts {
    private var unsaved: Map<String, Long> = emptyMap()

    fun reset() {
        unsaved = emptyMap()
    }

    /** Показывает id@at не более одного раза; неудачная запись повторяется при следующем вызове. */
    fun once(
        stored: Map<String, Long>,
        id: String,
        at: Long,
        now: Long,
        save: (Map<String, Long>) -> Boolean,
        show: () -> Boolean,
    ): Shown.Outcome {
        unsaved = ShownLog.alive(unsaved, now)
        val claim = ShownLog.key(id, at)
        val base = ShownLog.alive(stored + unsaved, now)
        val known = ShownLog.seen(base, id, at, now)
        // A mark that exists only in unsaved means the notification was already shown but not
        // persisted: show() is skipped and the save retried, returning DUPLICATE on success.
        if (known && claim !in unsaved) return Shown.Outcome.DUPLICATE
        if (!known && !show()) return Shown.Outcome.NOT_SHOWN
        val log = if (known) base else ShownLog.marked(base, id, at, now)
        if (!save(log)) {
            unsaved = log
            return Shown.Outcome.UNSAVED
        }
        unsaved = emptyMap()
        return if (known) Shown.Outcome.DUPLICATE else Shown.Outcome.SHOWN
    }
}
