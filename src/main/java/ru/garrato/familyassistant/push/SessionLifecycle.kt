/*
 * Tears down a push session and guards the start of a new one, with every effect supplied as an
 * injected lambda. Clear checks an optional lease against the current one, persists the closed
 * state, then runs the cleanup steps in a fixed order. Bind either clears fully before activating
 * or, when reusing, reruns cleanup only if the session is already closed.
 */
package ru.garrato.familyassistant.push

internal class SessionLifecycle(
    private val current: () -> SessionLease?,
    private val isClosed: () -> Boolean,
    private val persistClosed: () -> Unit,
    private val stopChannel: () -> Unit,
    private val clearFcm: (SessionLease?) -> Unit,
    private val clearAlarms: () -> Unit,
    private val clearPlans: () -> Unit,
    private val clearShown: () -> Unit,
    private val pauseCalibration: () -> Unit,
    private val clearNotifications: () -> Unit,
) {
    fun clear(expected: SessionLease? = null): Boolean {
        val previous = current()
        // A stale expected lease, or a null current lease, returns false and closes nothing.
        if (expected != null && !SessionRules.current(expected, previous)) return false
        persistClosed()
        finishCleanup(previous)
        return true
    }

    fun finishCleanup(previous: SessionLease? = null) {
        stopChannel()
        // Receives the lease read before persisting; via bind's reuse path it gets null.
        clearFcm(previous)
        clearAlarms()
        clearPlans()
        clearShown()
        pauseCalibration()
        clearNotifications()
    }

    fun <T> bind(reuseCurrent: Boolean, activate: () -> T): T =
        if (!reuseCurrent) {
            clear()
            activate()
        } else {
            // Reuse never persists closed again; it only repeats cleanup for a session already
            // marked closed.
            if (isClosed()) finishCleanup()
            activate()
        }
}
