/*
 * The native push session: identity, endpoint and sealed token in the fa_session preferences.
 * Admission and ownership come from SessionRules, bind and clear from SessionLifecycle, whose
 * hooks tear down push, FCM, alarms, plans, shown entries, calibration and notifications. The
 * cleared flag stays until the next bind; written marks that a session was ever bound here.
 */
package ru.garrato.familyassistant.push

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationManagerCompat
import java.util.UUID
import org.json.JSONObject
import ru.garrato.familyassistant.alarms.Alarms
import ru.garrato.familyassistant.alarms.Calibration
import ru.garrato.familyassistant.alarms.DirectBootStorage
import ru.garrato.familyassistant.alarms.PlanStore
import ru.garrato.familyassistant.notify.Shown
import ru.garrato.familyassistant.util.JsonList

object NativeSession {
    private const val PREFS = "fa_session"
    private const val WRITTEN = "written"
    private const val CLEARED = "cleared"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The live lease; null when cleared, unbound, the token does not open or the user is locked. */
    fun current(context: Context): SessionLease? = synchronized(JsonList.LOCK) {
        if (!DirectBootStorage.isUserUnlocked(context)) return null
        val prefs = prefs(context)
        if (prefs.getBoolean(CLEARED, false)) return null
        val identity = SessionIdentity(
            prefs.getString("userId", null) ?: return null,
            prefs.getString("deviceId", null) ?: return null,
            prefs.getString("generation", null) ?: return null,
        )
        SessionLease(
            identity,
            prefs.getString("baseUrl", null) ?: return null,
            SealedToken.read(prefs, KeystoreCipher) ?: return null,
            prefs.getString("revision", null) ?: return null,
        )
    }

    fun wasCleared(context: Context): Boolean = prefs(context).getBoolean(CLEARED, false)

    fun admission(context: Context): SessionAdmission = synchronized(JsonList.LOCK) {
        SessionRules.admission(
            prefs(context).getBoolean(WRITTEN, false), wasCleared(context), current(context) != null,
        )
    }

    /** The live session's user, or a legacy install whose plan owner is [userId]. */
    fun owns(context: Context, userId: String): Boolean = synchronized(JsonList.LOCK) {
        current(context)?.let { return it.identity.userId == userId }
        SessionRules.adoptsLegacy(admission(context), PlanStore.owner(context), userId)
    }

    /**
     * Same user and device keep the identity (a legacy owner is adopted); anything else clears
     * first and starts a new generation. The revision changes whenever endpoint or token do.
     */
    fun bind(context: Context, baseUrl: String, token: String, userId: String, deviceId: String): SessionLease =
        synchronized(JsonList.LOCK) {
            val before = current(context)
            val reuse = before?.identity?.let { it.userId == userId && it.deviceId == deviceId }
                ?: SessionRules.adoptsLegacy(admission(context), PlanStore.owner(context), userId)
            lifecycle(context).bind(reuse) {
                val identity = before?.identity?.takeIf { reuse }
                    ?: SessionIdentity(userId, deviceId, UUID.randomUUID().toString())
                val revision = before?.revision
                    ?.takeIf { before.identity == identity && before.baseUrl == baseUrl && before.token == token }
                    ?: UUID.randomUUID().toString()
                val edit = prefs(context).edit()
                    .putString("userId", userId)
                    .putString("deviceId", deviceId)
                    .putString("generation", identity.generation)
                    .putString("baseUrl", baseUrl)
                    .putString("revision", revision)
                    .putBoolean(WRITTEN, true)
                    .remove(CLEARED)
                check(SealedToken.put(edit, KeystoreCipher, token).commit()) { "session_write_failed" }
                PlanStore.bindOwner(context, userId)
                SessionLease(identity, baseUrl, token, revision)
            }
        }

    /** Closes the session (only if [expected] is still current) and cleans up; false if stale. */
    fun clear(context: Context, expected: SessionLease? = null): Boolean =
        synchronized(JsonList.LOCK) { lifecycle(context).clear(expected) }

    fun finishCleanup(context: Context) = synchronized(JsonList.LOCK) { lifecycle(context).finishCleanup() }

    fun state(context: Context): JSONObject = synchronized(JsonList.LOCK) {
        val lease = current(context)
        JSONObject()
            .put("active", lease != null)
            .put("cleared", wasCleared(context))
            .put("admission", admission(context).name.lowercase())
            .put("userId", lease?.identity?.userId)
            .put("deviceId", lease?.identity?.deviceId)
            .put("generation", lease?.identity?.generation)
            .put("baseUrl", lease?.baseUrl)
    }

    private fun lifecycle(context: Context) = SessionLifecycle(
        current = { current(context) },
        isClosed = { wasCleared(context) },
        persistClosed = {
            val prefs = prefs(context)
            val written = prefs.getBoolean(WRITTEN, false)
            check(prefs.edit().clear().putBoolean(WRITTEN, written).putBoolean(CLEARED, true).commit()) {
                "session_clear_failed"
            }
            DirectBootStorage.saveAdmission(context, admission(context))
        },
        stopChannel = { PushControl.clearSession(context) },
        clearFcm = { FcmRegistration.clear(context, it) },
        clearAlarms = { Alarms.clearAccountData(context) },
        clearPlans = {
            PlanStore.retainBoundaries(context, null)
            PlanStore.clearAll(context)
        },
        clearShown = { Shown.clear(context) },
        pauseCalibration = { Calibration.pause(context) },
        clearNotifications = { NotificationManagerCompat.from(context).cancelAll() },
    )
}
