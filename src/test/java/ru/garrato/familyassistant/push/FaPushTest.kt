/*
 * Drives FaPush and the native session end to end against a PushServerStandIn server, and tests
 * FcmRegistrar's retry rules in isolation. Tests that need the server call open, which starts it
 * with its users before building TestApp; close stops whichever was created. Pushed frames are
 * awaited with TestApp.until, which pumps in real time. Assertions read state both through plugin
 * calls and directly from NativeSession, PushControl and FcmRegistration.
 */
package ru.garrato.familyassistant.push

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.RobolectricTestRunner
import ru.garrato.familyassistant.TestApp
import ru.garrato.familyassistant.stubs.PushServerStandIn

@RunWith(RobolectricTestRunner::class)
class FaPushTest {
    private lateinit var t: TestApp
    private lateinit var server: PushServerStandIn

    private fun open(vararg users: Pair<String, String>): String {
        val (s, url) = TestApp.server(*users)
        server = s
        t = TestApp()
        return url
    }

    @After
    fun close() {
        // The isInitialized checks let a test that failed before open still tear down.
        if (::t.isInitialized) t.close()
        if (::server.isInitialized) server.stop()
    }

    @Test
    fun framesAreShownAppliedAckedOnceAndRevocationEndsSession() {
        val url = open("u1" to "tok1")
        t.grantNotifications()
        t.ok("FaPush.start", TestApp.session(url))
        // Frames are posted only once PushControl reports the connection as connected.
        t.until("connected") { PushControl.state().optString("state") == "connected" }
        server.post("u1", "push", """{"id":"m1","deliveryId":"d-1","title":"Hello","body":"World"}""")
        t.until("acked") { server.acks("u1") == listOf("d-1") }
        // A second frame reuses id m1 with a new deliveryId; it is handled (lastEventId reaches
        // 2), yet only one Hello is shown.
        server.post("u1", "push", """{"id":"m1","deliveryId":"d-2","title":"Hello","body":"World"}""")
        t.until("second frame handled") { PushControl.prefs(t.app).getString("lastEventId", null) == "2" }
        assertEquals(listOf("Hello"), t.shown().map { it.notification.extras.getString("android.title") })
        assertEquals("shown", t.journal().first { it.optString("type") == "received" }.optString("outcome"))
        // A plan frame, then a control frame that revokes its epoch and closes the household.
        server.post("u1", "plan", """{"type":"reminder.plan","householdId":"h1","namespaceEpoch":1,"planVersion":1,"items":[],"deliveryId":"d-3"}""")
        server.post("u1", "control", """{"type":"control","action":"namespace.revoke","householdId":"h1","namespaceEpoch":1,"deliveryId":"d-4"}""")
        t.until("plan and control acked") { server.acks("u1").containsAll(listOf("d-3", "d-4")) }
        // planState needs the live session's generation, read straight from NativeSession.
        val generation = NativeSession.current(t.app)!!.identity.generation
        // The revoke control frame for epoch 1 leaves household h1 barred.
        assertEquals(true, t.ok("FaAlarms.planState", """{"userId":"u1","householdId":"h1","generation":"$generation"}""")["barred"])
        // A frame for another device is dropped.
        server.post("u1", "push", """{"id":"m3","title":"X","recipient":{"userId":"u1","deviceId":"d9"}}""")
        // A recipient whose deviceId (d9) differs from the session's d1 is journaled as dropped.
        t.until("dropped") { t.journal().any { it.optString("type") == "dropped" } }
        // After the server revokes tok1, the journal records revoked with status 401 and the
        // session ends up inactive and cleared.
        server.revoke("tok1")
        t.until("revoked") { t.journal().any { it.optString("type") == "revoked" } }
        assertEquals(401, t.journal().first { it.optString("type") == "revoked" }.optInt("status"))
        val state = t.ok("FaPush.sessionState")
        assertEquals(false, state.getBoolean("active"))
        assertEquals(true, state.getBoolean("cleared"))
    }

    @Test
    fun sessionStartStopClearAndSecondUser() {
        val url = open("u1" to "tok1", "u2" to "tok2")
        // A missing baseUrl or token and missing identity fields give two distinct errors.
        assertEquals("Нужны baseUrl и token", t.err("FaPush.start", """{"userId":"u1"}"""))
        assertEquals("identity_required", t.err("FaPush.start", """{"baseUrl":"$url","token":"tok1"}"""))
        // A valid start enables push and starts PushService, which the call's pump picks up.
        assertTrue(t.ok("FaPush.start", TestApp.session(url)).getBoolean("enabled"))
        assertTrue(t.running(PushService::class.java))
        assertEquals(true, t.ok("FaPush.sessionState").getBoolean("active"))
        val first = NativeSession.current(t.app)!!
        // A reminder stored under u1, used to show that switching users removes it.
        t.ok("FaAlarms.schedule", """{"id":"a1","at":600000,"title":"Walk"}""")
        // Another user on this device replaces the session and its reminders.
        t.ok("FaPush.start", TestApp.session(url, "tok2", "u2"))
        val second = NativeSession.current(t.app)!!
        assertEquals("u2", second.identity.userId)
        assertTrue(first.identity.generation != second.identity.generation)
        assertEquals(0, t.ok("FaAlarms.list").getJSONArray("items").length())
        // stop disables push and stops PushService; clearSession then removes the session, so
        // current returns null.
        val stopped = t.ok("FaPush.stop")
        assertEquals(false, stopped.getBoolean("enabled"))
        assertFalse(t.running(PushService::class.java))
        t.ok("FaPush.clearSession")
        assertEquals(false, t.ok("FaPush.sessionState").getBoolean("active"))
        assertEquals(null, NativeSession.current(t.app))
    }

    @Test
    fun sessionOwnerRulesAndCleanupFinishedAfterRestart() {
        t = TestApp()
        // A legacy install (no session ever written) is owned by its plan owner only.
        ru.garrato.familyassistant.alarms.PlanStore.bindOwner(t.app, "u1")
        assertEquals(SessionAdmission.LEGACY, NativeSession.admission(t.app))
        assertTrue(NativeSession.owns(t.app, "u1"))
        assertFalse(NativeSession.owns(t.app, "u2"))
        // After a u1 bind, u2 still does not own the device.
        val lease = NativeSession.bind(t.app, "http://localhost:1", "tok1", "u1", "d1")
        assertFalse(NativeSession.owns(t.app, "u2"))
        // A stale lease does not clear the live session.
        assertFalse(NativeSession.clear(t.app, lease.copy(revision = "old")))
        assertTrue(NativeSession.owns(t.app, "u1"))
        t.ok("FaAlarms.schedule", """{"id":"a1","at":600000,"title":"Walk"}""")
        // The process dies after the clear was persisted but before its cleanup ran.
        t.app.getSharedPreferences("fa_session", 0).edit().putBoolean("cleared", true).commit()
        assertFalse(NativeSession.owns(t.app, "u1"))
        t.close()
        t = TestApp()
        assertEquals(0, t.ok("FaAlarms.list").getJSONArray("items").length())
        assertEquals("closed", t.ok("FaPush.sessionState").getString("admission"))
    }

    @Test
    fun watchdogRevivesKilledService() {
        val url = open("u1" to "tok1")
        t.ok("FaPush.start", TestApp.session(url))
        // kill destroys the service without a stop request, and PushControl.running turns false.
        t.kill(PushService::class.java)
        assertFalse(PushControl.running)
        // An explicit broadcast to PushWatchdogReceiver restarts the service and journals a
        // revived entry with reason watchdog.
        t.app.sendBroadcast(Intent(t.app, PushWatchdogReceiver::class.java))
        t.pump()
        assertTrue(t.running(PushService::class.java))
        assertEquals("watchdog", t.journal().first { it.optString("type") == "revived" }.optString("reason"))
    }

    @Test
    fun syncFcmRegistersTokenWithServer() {
        val url = open("u1" to "tok1")
        // The server ends up holding exactly one FCM token for u1, and status reports lastStatus
        // 200.
        t.ok("FaPush.syncFcm", TestApp.session(url))
        t.until("registered") { t.journal().any { it.optString("type") == "fcm" } }
        assertTrue(FcmRegistration.status(t.app).getBoolean("registered"))
        assertEquals(1, server.fcmTokens("u1").size)
        assertEquals(200, t.ok("FaPush.status").getJSONObject("fcm").getInt("lastStatus"))
        // A notification that FCM put in the shade itself is taken into the journal and leaves the shade.
        FirebaseMessaging.getInstance().showNotification("f1", "Hi", "There")
        val collected = t.journal().first { it.optString("channel") == "fcm" }
        assertEquals(true, collected.optBoolean("collected"))
        assertTrue(t.nm.activeNotifications.none { it.tag == "fcm:f1" })
        t.ok("FaPush.clearJournal")
        assertTrue(t.journal().isEmpty())
    }

    @Test
    fun fcmRegistrarRetryRules() {
        // The attempt starts at tokenVersion 1; tests reassign current to change what the
        // registrar reads.
        val a1 = FcmAttempt(SessionLease(SessionIdentity("u1", "d1", "g"), "http://x", "t", "r"), "f", 1)
        val queue = ArrayDeque<() -> Unit>()
        val delays = mutableListOf<Long>()
        val statuses = ArrayDeque<Int>()
        val results = mutableListOf<Pair<Long, Int>>()
        var current: FcmAttempt? = a1
        var onSend: () -> Unit = {}
        lateinit var r: FcmRegistrar
        // The four hooks are: schedule (records the delay and queues the work), read the current
        // attempt, send (runs onSend, then pops the next status) and record the result as
        // (tokenVersion, status).
        r = FcmRegistrar({ d, w -> delays += d; queue += w }, { current }, { onSend(); statuses.removeFirst() },
            { a, s -> results += a.tokenVersion to s })
        // Queues the statuses to return, calls request, then runs queued work until none is left;
        // every queued status must be consumed.
        fun go(vararg s: Int, afterRequest: () -> Unit = {}) {
            statuses += s.toList(); delays.clear(); results.clear()
            r.request(); afterRequest()
            while (queue.isNotEmpty()) queue.removeFirst()()
            assertTrue("all sent", statuses.isEmpty())
        }
        // Network failure, 404, 503 and 429 retry with growing pauses; 400 ends the chain.
        go(0, 404, 503, 429, 400)
        // The first send is scheduled at 0, and each retry waits 2_000, 15_000, 60_000, then
        // 300_000; the 400 is recorded but not retried.
        assertEquals(listOf(0L, 2_000L, 15_000L, 60_000L, 300_000L), delays)
        assertEquals(listOf(0, 404, 503, 429, 400), results.map { it.second })
        // The attempt changed during the send: the stale 503 is not recorded, a new chain sends anew.
        onSend = { current = a1.copy(tokenVersion = 2); onSend = {} }
        go(503, 200)
        assertEquals(listOf(2L to 200), results)
        assertEquals(listOf(0L, 0L), delays)
        // Cancelled during the send: nothing recorded, no retry.
        onSend = { r.cancel() }
        go(503)
        assertEquals(listOf(0L), delays)
        // Cancelled before it runs, or nothing to read: nothing sent.
        onSend = {}
        // Cancelling right after request means the queued work sends nothing. With current null
        // nothing is sent either, and neither case records a result.
        go(afterRequest = { r.cancel() })
        current = null
        go()
        assertTrue(results.isEmpty())
    }
}
