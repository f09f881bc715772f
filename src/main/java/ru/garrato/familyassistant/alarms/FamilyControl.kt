/*
 * Applies plan invalidation and namespace revocation for one household through injected callbacks.
 * A source loss or a non-empty id set on invalidation goes straight to its own drop callback.
 * Otherwise PlanRules derives the new NamespaceState, and it is saved, then plans are closed, then
 * alarms, texts and possibly shown entries are dropped.
 */
package ru.garrato.familyassistant.alarms

/** Применяет plan.invalidate и namespace.revoke; все эффекты передаются снаружи. */
internal class FamilyControl(
    private val state: (String) -> NamespaceState,
    private val save: (String, NamespaceState) -> Boolean,
    private val closePlans: (String, Long, Boolean) -> Boolean,
    private val dropAlarms: (String, Long) -> Unit,
    private val dropListed: (String, Long, Set<String>) -> Boolean,
    private val dropSources: (String, SourceLoss) -> Boolean,
    private val dropTexts: (String, Long) -> Unit,
    // Вызывается только при отзыве, покрывающем грант.
    private val dropShown: (String) -> Unit = {},
) {
    private companion object {
        const val INVALIDATE = "plan.invalidate"
        const val REVOKE = "namespace.revoke"
    }

    /** false — если не удалось сохранить состояние или закрыть планы. */
    fun apply(
        householdId: String,
        action: String,
        epoch: Long,
        ids: Set<String>,
        loss: SourceLoss? = null,
    ): Boolean {
        // loss wins over ids; both targeted paths return the callback's result and leave namespace
        // state untouched.
        if (action == INVALIDATE && loss != null) return dropSources(householdId, loss)
        if (action == INVALIDATE && ids.isNotEmpty()) return dropListed(householdId, epoch, ids)
        val current = state(householdId)
        val updated =
            if (action == INVALIDATE) {
                PlanRules.invalidate(current, epoch)
            } else {
                PlanRules.revoke(current, epoch)
            }
        // A failed save returns false before any plan is closed.
        save(householdId, updated) || return false
        // coversGrant is checked against the state from before the update, here and for dropShown
        // below.
        val closed = closePlans(householdId, epoch, PlanRules.coversGrant(current, epoch))
        if (!closed) return false
        // Данные удаляются только после сохранения состояния и закрытия планов.
        dropAlarms(householdId, epoch)
        dropTexts(householdId, epoch)
        if (
            action == REVOKE &&
            PlanRules.coversGrant(current, epoch)
        ) {
            dropShown(householdId)
        }
        return true
    }
}
