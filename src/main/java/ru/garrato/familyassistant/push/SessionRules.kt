/*
 * Stateless decisions for session admission, lease matching, push recipient checks and HTTP
 * revocation.
 */
package ru.garrato.familyassistant.push

internal object SessionRules {
    fun admission(written: Boolean, cleared: Boolean, active: Boolean): SessionAdmission =
        when {
            // Cleared wins over active: cleared and written gives CLOSED, cleared and unwritten
            // gives LEGACY even when active.
            cleared -> if (written) SessionAdmission.CLOSED else SessionAdmission.LEGACY
            active -> SessionAdmission.OPEN
            written -> SessionAdmission.CLOSED
            else -> SessionAdmission.LEGACY
        }

    /**
     * Only LEGACY adopts; a null owner never equals the non-null userId.
     */
    fun adoptsLegacy(
        admission: SessionAdmission,
        owner: String?,
        userId: String,
    ): Boolean = admission == SessionAdmission.LEGACY && owner == userId

    fun current(started: SessionLease?, active: SessionLease?): Boolean =
        started != null && started == active

    fun recipient(
        active: SessionIdentity?,
        userId: String?,
        deviceId: String?,
        generation: String?,
    ): Boolean = active != null &&
        active.userId == userId &&
        active.deviceId == deviceId &&
        active.generation == generation

    /**
     * Only 401 and 403 mean revoked; 500 does not.
     */
    fun revoked(status: Int): Boolean = status == 401 || status == 403
}
