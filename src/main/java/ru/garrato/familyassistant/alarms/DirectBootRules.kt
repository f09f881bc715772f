/*
 * Pure decision rules for moving alarm preferences into device-protected storage and for choosing
 * session admission; side effects come in as lambdas, so the rules need no Android calls.
 */
package ru.garrato.familyassistant.alarms

import ru.garrato.familyassistant.push.SessionAdmission

/** Правила переноса alarm-prefs в Device Protected Storage и допуска сессии. */
object DirectBootRules {
    val preferences = setOf("fa_alarms", "fa_plan", "fa_shown")

    /**
     * Once migrated, nothing runs; while locked, move is not called; mark runs only if move
     * returns true.
     */
    fun migrate(
        unlocked: Boolean,
        migrated: Boolean,
        move: () -> Boolean,
        mark: () -> Boolean,
    ): Boolean = migrated || (unlocked && move() && mark())

    /** Сохранённый CLOSED окончателен; после разблокировки решает сессия, до неё — сохранённое значение или CLOSED. */
    fun admission(
        unlocked: Boolean,
        saved: SessionAdmission?,
        readSession: () -> SessionAdmission,
    ): SessionAdmission =
        when {
            saved == SessionAdmission.CLOSED -> SessionAdmission.CLOSED
            unlocked -> readSession()
            saved == null -> SessionAdmission.CLOSED
            else -> saved
        }
}
