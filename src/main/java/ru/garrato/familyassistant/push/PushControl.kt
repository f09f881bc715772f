package ru.garrato.familyassistant.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.ContextCompat
import org.json.JSONObject
import ru.garrato.familyassistant.alarms.Alarms
import ru.garrato.familyassistant.util.JsonList

/**
 * Controls the foreground push service, its persisted session settings,
 * seen/dismissed caches and the restart watchdog.
 */
object PushControl {
    private const val PREFS = "fa_push"
    private const val DISMISSED_KEY = "dismissed"
    private const val SEEN_KEY = "seenUntil"
    private const val SEEN_DEFAULT_MS = 24 * 60 * 60 * 1000L
    private const val SEEN_MAX_MS = 7 * 24 * 60 * 60 * 1000L
    private const val WATCHDOG_MS = 15 * 60 * 1000L

    private val state = JSONObject().put("state", "off").put("reconnects", 0)

    // Receives "status" and "journal" events.
    @Volatile var listener: ((String, JSONObject) -> Unit)? = null

    // Liveness flag that lives only as long as the process.
    @Volatile var running: Boolean = false

    fun prefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun journal(context: Context) = JsonList(prefs(context), "journal", 300)
    fun isEnabled(context: Context) = prefs(context).getBoolean("enabled", false)

    fun state(): JSONObject = synchronized(state) { JSONObject(state.toString()) }

    fun updateState(block: JSONObject.() -> Unit) {
        val snapshot = synchronized(state) { state.block(); JSONObject(state.toString()) }
        listener?.invoke("status", snapshot)
    }

    fun log(context: Context, record: JSONObject) {
        journal(context).append(record)
        listener?.invoke("journal", record)
    }

    private fun seenIds(context: Context): JSONObject = runCatching {
        JSONObject(prefs(context).getString(SEEN_KEY, "{}") ?: "{}")
    }.getOrElse { JSONObject() }

    @Synchronized
    fun isSeen(context: Context, id: String): Boolean =
        seenIds(context).optLong(id, 0) > System.currentTimeMillis()

    /** Persisted in prefs, so it survives process death. */
    @Synchronized
    fun remember(context: Context, id: String, expiresAt: Long): Boolean {
        val now = System.currentTimeMillis()
        val expiry = (if (expiresAt > now) expiresAt else now + SEEN_DEFAULT_MS)
            .coerceAtMost(now + SEEN_MAX_MS)
        val cache = seenIds(context)
        val trimmed = JSONObject()
        val keys = cache.keys()
        while (keys.hasNext()) {
            val knownId = keys.next()
            val until = cache.optLong(knownId, 0)
            if (until > now) trimmed.put(knownId, until)
        }
        trimmed.put(id, maxOf(expiry, trimmed.optLong(id, 0)))
        // The legacy "seen" key is dropped in the same write.
        return prefs(context).edit().putString(SEEN_KEY, trimmed.toString()).remove("seen").commit()
    }

    private fun dismissedIds(context: Context): Map<String, Long> {
        val json = runCatching {
            JSONObject(prefs(context).getString(DISMISSED_KEY, "{}") ?: "{}")
        }.getOrElse { JSONObject() }
        return json.keys().asSequence().associateWith(json::optLong)
    }

    @Synchronized
    fun isDismissed(context: Context, householdId: String?, id: String): Boolean =
        DismissedIds.dismissed(dismissedIds(context), householdId, id, System.currentTimeMillis())

    /** True only when the write was committed. */
    @Synchronized
    fun rememberDismissed(context: Context, householdId: String, ids: Set<String>): Boolean {
        val next = DismissedIds.marked(dismissedIds(context), householdId, ids, System.currentTimeMillis())
        return prefs(context).edit().putString(DISMISSED_KEY, JSONObject(next).toString()).commit()
    }

    fun enable(context: Context, baseUrl: String, token: String, userId: String, deviceId: String) {
        synchronized(JsonList.LOCK) {
            val before = NativeSession.current(context)
            val after = NativeSession.bind(context, baseUrl, token, userId, deviceId)
            val sessionChanged = before?.revision != after.revision ||
                prefs(context).getString("baseUrl", null) != baseUrl
            // A different identity must not resume from the previous event cursor.
            val editor = prefs(context).edit()
            if (before?.identity != after.identity) editor.remove("lastEventId")
            check(
                editor.putBoolean("enabled", true)
                    .putString("baseUrl", baseUrl)
                    .remove("token")
                    .commit()
            ) { "push_session_write_failed" }
            start(context, "app", sessionChanged)
        }
    }

    fun disable(context: Context) {
        // Disable synchronously before stopping the watchdog and the service.
        prefs(context).edit().putBoolean("enabled", false).commit()
        cancelWatchdog(context)
        context.stopService(Intent(context, PushService::class.java))
    }

    /** Clears all push prefs, stops the service and resets the in-memory state. */
    fun clearSession(context: Context) {
        check(prefs(context).edit().clear().commit()) { "push_clear_failed" }
        cancelWatchdog(context)
        context.stopService(Intent(context, PushService::class.java))
        synchronized(state) {
            state.keys().asSequence().toList().forEach { state.remove(it) }
            state.put("state", "off").put("reconnects", 0)
        }
    }

    /** Restarts capture only if the user enabled it, then resumes FCM registration. */
    fun startIfEnabled(context: Context, reason: String) {
        synchronized(JsonList.LOCK) {
            // A pending clear must be finished before anything else touches FCM/session state.
            if (NativeSession.wasCleared(context)) {
                NativeSession.finishCleanup(context)
                return
            }
            if (NativeSession.current(context) != null && isEnabled(context)) start(context, reason)
            FcmRegistration.resume(context)
        }
    }

    fun start(context: Context, reason: String, reconnect: Boolean = false) {
        // Only start with a live session that is enabled.
        if (NativeSession.current(context) == null || !isEnabled(context)) return
        val intent = Intent(context, PushService::class.java).putExtra("reason", reason)
            .putExtra("reconnect", reconnect)
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            log(
                context,
                JSONObject().put("type", "start_failed").put("at", System.currentTimeMillis())
                    .put("reason", reason).put("error", e.javaClass.simpleName),
            )
        }
        // Re-arm the watchdog on every start.
        armWatchdog(context)
    }

    // One-shot watchdog, re-armed whenever the service starts.
    private fun watchdogIntent(context: Context, flags: Int): PendingIntent? = PendingIntent.getBroadcast(
        context, 0, Intent(context, PushWatchdogReceiver::class.java),
        flags or PendingIntent.FLAG_IMMUTABLE,
    )

    fun armWatchdog(context: Context, delayMs: Long = WATCHDOG_MS) {
        if (NativeSession.current(context) == null || !isEnabled(context)) return
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_UPDATE_CURRENT reuses the same alarm, so a new arm replaces the previous one.
        val intent = watchdogIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        val at = System.currentTimeMillis() + delayMs
        if (Alarms.canExact(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try { manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent); return }
            catch (_: SecurityException) { /* exact alarm permission revoked; fall back to inexact */ }
        }
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
    }

    private fun cancelWatchdog(context: Context) {
        val intent = watchdogIntent(context, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(intent)
        intent.cancel()
    }
}
