/*
 * Three session states; alarms is false for CLOSED and true for OPEN and LEGACY.
 */
package ru.garrato.familyassistant.push

/**
 * Whether alarm commands are admitted for a session: every state but
 * [CLOSED] admits them.
 */
enum class SessionAdmission {
    OPEN,
    CLOSED,
    LEGACY;

    val alarms: Boolean get() = this != CLOSED
}
