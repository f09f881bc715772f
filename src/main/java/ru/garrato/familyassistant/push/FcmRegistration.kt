/*
 * Binds FCM registration to the native session and drives FcmRegistrar on one background thread:
 * each attempt POSTs the FCM token to {baseUrl}/fcm with the session's bearer token. State lives
 * in the fa_fcm preferences; FCM's token is awaited on that thread only. collectShade takes
 * notifications FCM put in the shade itself into PushInbox (channel "fcm"), so they are journaled
 * and deduplicated like pushed frames.
 */
package ru.garrato.familyassistant.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import ru.garrato.familyassistant.notify.Channels
import ru.garrato.familyassistant.util.JsonList

object FcmRegistration {
    private const val PREFS = "fa_fcm"

    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "fa-fcm").apply { isDaemon = true } }

    @Volatile private var app: Context? = null

    private val registrar = FcmRegistrar(
        schedule = { delayMs, work -> executor.schedule(Runnable { work() }, delayMs, TimeUnit.MILLISECONDS) },
        read = { app?.let(::attempt) },
        send = ::send,
        result = { attempt, status -> app?.let { record(it, attempt, status) } },
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Binds the native session with these values, marks FCM bound and starts registering. */
    fun bind(context: Context, baseUrl: String, token: String?, userId: String?, deviceId: String?) {
        require(baseUrl.isNotBlank() && !token.isNullOrBlank() && !userId.isNullOrBlank() && !deviceId.isNullOrBlank()) {
            "identity_required"
        }
        synchronized(JsonList.LOCK) {
            NativeSession.bind(context, baseUrl, token, userId, deviceId)
            check(prefs(context).edit().putBoolean("bound", true).commit()) { "fcm_write_failed" }
            app = context.applicationContext
            registrar.request()
        }
    }

    /** Registers again when bound and the last success was for another session or token. */
    fun resume(context: Context) {
        app = context.applicationContext
        executor.execute {
            val attempt = attempt(context) ?: return@execute
            val prefs = prefs(context)
            if (prefs.getBoolean("registered", false) &&
                prefs.getString("registeredRevision", null) == attempt.session.revision &&
                prefs.getLong("registeredVersion", -1) == attempt.tokenVersion
            ) return@execute
            registrar.request()
        }
    }

    fun status(context: Context): JSONObject {
        val prefs = prefs(context)
        return JSONObject()
            .put("bound", prefs.getBoolean("bound", false))
            .put("registered", prefs.getBoolean("registered", false))
            .put("lastStatus", prefs.getInt("lastStatus", -1))
            .put("lastAt", prefs.getLong("lastAt", 0))
    }

    /** Session teardown: stops attempts, forgets the registration and unregisters [previous]. */
    internal fun clear(context: Context, previous: SessionLease?) {
        registrar.cancel()
        val prefs = prefs(context)
        val registered = prefs.getBoolean("registered", false)
        check(prefs.edit().clear().commit()) { "fcm_clear_failed" }
        if (previous != null && registered) executor.execute { PushService.request(previous, "/fcm", "DELETE", null) }
    }

    /** Routes notifications FCM posted on its own (not ours, not the service's) through PushInbox. */
    fun collectShade(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        for (active in manager.activeNotifications) {
            val notification = active.notification
            val extras = notification.extras
            if (extras.containsKey("fa_id") || NotificationCompat.getChannelId(notification) == Channels.CONNECTION) continue
            val id = active.tag ?: active.key
            val frame = JSONObject()
                .put("id", id)
                .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "")
                .put("body", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "")
                .put("sentAt", active.postTime)
            PushInbox.accept(context, PushInbox.EVENT_PUSH, id, frame, "fcm", JSONObject().put("collected", true))
            manager.cancel(active.tag, active.id)
        }
    }

    /** On the fa-fcm thread only: it waits for FCM's token. Null without a token, binding or session. */
    private fun attempt(context: Context): FcmAttempt? {
        val token = try {
            Tasks.await(FirebaseMessaging.getInstance().token)
        } catch (_: ExecutionException) {
            return null
        }
        return synchronized(JsonList.LOCK) {
            val prefs = prefs(context)
            if (!prefs.getBoolean("bound", false)) return null
            val session = NativeSession.current(context) ?: return null
            var version = prefs.getLong("tokenVersion", 0)
            if (prefs.getString("token", null) != token) {
                version += 1
                prefs.edit().putString("token", token).putLong("tokenVersion", version).commit()
            }
            FcmAttempt(session, token, version)
        }
    }

    private fun send(attempt: FcmAttempt): Int = PushService.request(
        attempt.session, "/fcm", "POST",
        JSONObject().put("token", attempt.token).put("deviceId", attempt.session.identity.deviceId),
    )

    private fun record(context: Context, attempt: FcmAttempt, status: Int) {
        synchronized(JsonList.LOCK) {
            if (NativeSession.current(context) != attempt.session) return
            prefs(context).edit()
                .putInt("lastStatus", status)
                .putLong("lastAt", System.currentTimeMillis())
                .putBoolean("registered", status in 200..299)
                .putString("registeredRevision", attempt.session.revision)
                .putLong("registeredVersion", attempt.tokenVersion)
                .commit()
            PushControl.log(
                context,
                JSONObject().put("type", "fcm").put("at", System.currentTimeMillis()).put("status", status),
            )
        }
    }
}
