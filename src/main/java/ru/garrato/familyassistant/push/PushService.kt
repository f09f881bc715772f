/*
 * Foreground service that keeps the push connection: a worker thread GETs {baseUrl}/events as a
 * server-sent event stream (Bearer token, Last-Event-ID from the stored cursor), hands push,
 * control and plan frames meant for this session to PushInbox, acks their delivery ids at
 * {baseUrl}/ack and stores the cursor. 401/403 clear the session; other failures reconnect after
 * growing pauses. The worker ends when its lease stops being current or the service is destroyed
 * (noticed at the next line the server sends, or at once during a pause).
 */
package ru.garrato.familyassistant.push

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject
import ru.garrato.familyassistant.R
import ru.garrato.familyassistant.notify.Channels
import ru.garrato.familyassistant.util.JsonList

class PushService : Service() {
    @Volatile private var worker: Thread? = null
    private val wake = Object()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        PushControl.running = true
        val reason = intent?.getStringExtra("reason") ?: "restart"
        val reconnect = intent?.getBooleanExtra("reconnect", false) == true
        PushControl.updateState { put("reason", reason) }
        if (worker?.isAlive == true && !reconnect) return START_STICKY
        halt()
        val thread = Thread { run() }.apply { name = "fa-push"; isDaemon = true }
        worker = thread
        thread.start()
        return START_STICKY
    }

    override fun onDestroy() {
        halt()
        PushControl.running = false
        PushControl.updateState { put("state", "off") }
        super.onDestroy()
    }

    private fun halt() {
        worker = null
        // No disconnect here: it would wait for the worker's blocked read. No interrupt either: an
        // interrupted worker's SharedPreferences commits return false. The worker sees it was
        // replaced at the next line from the server (frames or keep-alive comments) or when its
        // pause is woken here.
        synchronized(wake) { wake.notifyAll() }
    }

    private fun notification(): Notification {
        Channels.ensure(this)
        return NotificationCompat.Builder(this, Channels.CONNECTION)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Семейный ассистент на связи")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(Channels.openAppIntent(this, NOTIFICATION_ID))
            .build()
    }

    private fun log(record: JSONObject) = PushControl.log(this, record.put("at", System.currentTimeMillis()))

    private fun run() {
        val me = Thread.currentThread()
        var failures = 0
        while (worker === me) {
            val lease = NativeSession.current(this)
            if (lease == null || !PushControl.isEnabled(this)) break
            PushControl.updateState { put("state", "connecting") }
            val status = try {
                stream(lease, me)
            } catch (e: IOException) {
                PushControl.updateState { put("lastError", e.javaClass.simpleName) }
                0
            }
            if (worker !== me) return
            if (SessionRules.revoked(status)) {
                if (!NativeSession.clear(this, lease)) continue
                log(JSONObject().put("type", "revoked").put("status", status))
                break
            }
            if (status == HttpURLConnection.HTTP_OK) failures = 0
            else if (status != 0) log(JSONObject().put("type", "error").put("status", status))
            val pause = PAUSES[minOf(failures++, PAUSES.lastIndex)]
            PushControl.updateState { put("state", "waiting").put("reconnects", optInt("reconnects") + 1) }
            synchronized(wake) { if (worker === me) wake.wait(pause) }
        }
        if (worker === me) stopSelf()
    }

    /** Reads the stream until it ends; returns the HTTP status (200 once connected). */
    private fun stream(lease: SessionLease, me: Thread): Int {
        val conn = URL(lease.baseUrl.trimEnd('/') + "/events").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 0
            conn.setRequestProperty("Accept", "text/event-stream")
            conn.setRequestProperty("Authorization", "Bearer ${lease.token}")
            conn.setRequestProperty("X-User-Id", lease.identity.userId)
            conn.setRequestProperty("X-Device-Id", lease.identity.deviceId)
            conn.setRequestProperty("X-Session-Generation", lease.identity.generation)
            PushControl.prefs(this).getString("lastEventId", null)?.let {
                conn.setRequestProperty("Last-Event-ID", it)
            }
            if (worker !== me) return 0
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) return code
            PushControl.updateState { put("state", "connected").put("connectedAt", System.currentTimeMillis()) }
            try {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    var id: String? = null
                    var event = "message"
                    val data = StringBuilder()
                    while (worker === me) {
                        val line = reader.readLine() ?: break
                        if (line.isEmpty()) {
                            if (data.isNotEmpty() && !handle(lease, id, event, data.toString())) break
                            id = null
                            event = "message"
                            data.setLength(0)
                            continue
                        }
                        if (line.startsWith(":")) continue
                        val value = line.substringAfter(':', "").removePrefix(" ")
                        when (line.substringBefore(':')) {
                            "id" -> id = value
                            "event" -> event = value
                            "data" -> data.append(if (data.isEmpty()) value else "\n$value")
                        }
                    }
                }
            } catch (e: IOException) {
                PushControl.updateState { put("lastError", e.javaClass.simpleName) }
            }
            return code
        } finally {
            conn.disconnect()
        }
    }

    /** Applies one frame; false when the lease is no longer current. */
    private fun handle(lease: SessionLease, id: String?, event: String, data: String): Boolean {
        var delivery: String? = null
        synchronized(JsonList.LOCK) {
            if (NativeSession.current(this) != lease) return false
            if (event == PushInbox.EVENT_PUSH || event == PushInbox.EVENT_CONTROL || event == PushInbox.EVENT_PLAN) {
                val frame = try { JSONObject(data) } catch (_: JSONException) { null }
                val to = frame?.optJSONObject("recipient")
                if (frame == null || !SessionRules.recipient(
                        lease.identity, to?.optString("userId"), to?.optString("deviceId"), to?.optString("generation"),
                    )
                ) {
                    log(JSONObject().put("type", "dropped").put("event", event).put("eventId", id ?: ""))
                } else {
                    delivery = try {
                        PushInbox.accept(this, event, id, frame, "sse")
                    } catch (e: RuntimeException) {
                        log(JSONObject().put("type", "frame_failed").put("event", event).put("error", e.message ?: ""))
                        null
                    }
                }
            }
        }
        delivery?.let { ack(lease, it) }
        synchronized(JsonList.LOCK) {
            if (NativeSession.current(this) != lease) return false
            if (id != null) PushControl.prefs(this).edit().putString("lastEventId", id).commit()
        }
        return true
    }

    // On a failure the frame stays unacknowledged; the server may send it again.
    private fun ack(lease: SessionLease, deliveryId: String) {
        request(lease, "/ack", "POST", JSONObject().put("deliveryId", deliveryId))
    }

    companion object {
        private const val NOTIFICATION_ID = 1001
        private val PAUSES = longArrayOf(1_000, 2_000, 5_000, 15_000, 30_000)

        /** HTTP status of [method] {baseUrl}[path] with the session's bearer token, 0 on a network failure. */
        internal fun request(lease: SessionLease, path: String, method: String, body: JSONObject?): Int = try {
            val conn = URL(lease.baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Authorization", "Bearer ${lease.token}")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        } catch (_: IOException) {
            0
        }
    }
}
