/*
 * Decides whether tagged actions in a space are shown once, merging persisted marks with marks
 * that failed to save and are kept in memory. once filters both by liveness at now and shows only
 * unseen tags. It clears the in-memory set only after a save succeeds, and forget and reset drop
 * marks from it.
 */
package ru.garrato.familyassistant.notify

/**
 * Отметки показанных действий, которые не удалось сохранить: держатся в памяти до успешной
 * записи и подмешиваются к сохранённым при следующей проверке.
 */
class ActionAttempts {
  private var unsaved: Map<String, Long> = emptyMap()

  fun once(
    stored: Map<String, Long>,
    space: String,
    tags: List<String>,
    now: Long,
    save: (Map<String, Long>) -> Boolean,
    show: () -> Boolean,
    legacy: Boolean = false,
  ): Shown.Outcome {
    unsaved = ShownActions.alive(unsaved, now)
    val live = ShownActions.alive(stored + unsaved, now)
    val unseen = ShownActions.unseen(live, space, tags, now)
    // A tag held only in memory is still pending, so with nothing unseen, once retries the save
    // instead of returning DUPLICATE.
    val carried = tags.any { ShownActions.key(space, it) in unsaved }
    if (unseen.isEmpty() && !carried) return Shown.Outcome.DUPLICATE
    // Legacy mode marks unseen tags without calling show and reports DUPLICATE whether or not the
    // save worked.
    if (legacy) {
      val next = ShownActions.marked(live, space, unseen, now)
      unsaved = if (save(next)) emptyMap() else next.filter { (key, value) -> stored[key] != value }
      return Shown.Outcome.DUPLICATE
    }
    // When show fails nothing is marked or saved, so the same tags stay unseen for the next call.
    if (unseen.isNotEmpty() && !show()) return Shown.Outcome.NOT_SHOWN
    val next = if (unseen.isEmpty()) live else ShownActions.marked(live, space, unseen, now)
    if (!save(next)) {
      // В памяти остаются только отметки, которых нет в сохранённом хранилище.
      unsaved = next.filter { (key, value) -> stored[key] != value }
      return Shown.Outcome.UNSAVED
    }
    unsaved = emptyMap()
    return if (unseen.isEmpty()) Shown.Outcome.DUPLICATE else Shown.Outcome.SHOWN
  }

  fun forget(match: (String) -> Boolean) {
    unsaved = ShownActions.dropped(unsaved, match)
  }

  fun reset() {
    unsaved = emptyMap()
  }
}
