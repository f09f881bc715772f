package ru.garrato.familyassistant.alarms

import android.app.AlarmManager
import java.time.Duration
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import ru.garrato.familyassistant.push.NativeSession
import ru.garrato.familyassistant.push.TestApp

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ru.garrato.familyassistant"])
class FaAlarmsTest {
    private var app: TestApp? = null
    private val t: TestApp get() = app ?: TestApp().also { app = it }

    @After
    fun tearDown() { app?.close() }

    @Test
    fun job2_scheduleListCancelAndFire() {
        t.grantNotifications()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        NativeSession.bind(t.app, "http://localhost:1", "tok1", "u1", "d1") // as FaPush.start opens it
        val now = ShadowSystem.currentTimeMillis()
        t.ok("FaAlarms.schedule", """{"id":"r1","at":${now + 60_000},"title":"One"}""")
        t.ok("FaAlarms.schedule", """{"id":"r2","at":${now + 120_000},"title":"Two"}""")
        assertEquals("Нужны id и at", t.err("FaAlarms.schedule", """{"id":"r3","at":"soon"}"""))
        val items = t.ok("FaAlarms.list").getJSONArray("items")
        assertEquals(2, items.length())
        assertTrue(items.getJSONObject(0).getBoolean("armed"))
        assertEquals(true, t.ok("FaAlarms.cancel", """{"id":"r1"}""")["removed"])
        val am = shadowOf(t.app.getSystemService(AlarmManager::class.java))
        val alarm = am.scheduledAlarms.single { it.triggerAtTime == now + 120_000 }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        am.fireAlarm(alarm)
        t.pump()
        assertEquals(listOf("Two"), t.shown().map { it.notification.extras.getCharSequence("android.title").toString() })
        assertEquals("r2", t.events("FaAlarms.fired").single().getString("id"))
        assertEquals(0, t.ok("FaAlarms.list").getJSONArray("items").length())
        t.ok("FaAlarms.clearJournal")
        assertEquals(0, t.ok("FaAlarms.journal").getJSONArray("items").length())
    }

    @Test
    fun planRules() {
        val none = NamespaceState(null, null, null, null)
        val s = PlanRules.invalidate(PlanRules.revoke(PlanRules.grant(none, 5), 3), 4)
        assertEquals(NamespaceState(5, 3, 4, null), s)
        assertEquals(s, PlanRules.revoke(PlanRules.grant(s, 2), 1)) // bounds never move back
        assertTrue(PlanRules.revoked(s, 3))
        assertFalse(PlanRules.admitted(s, 4))
        assertTrue(PlanRules.admitted(s, 5))
        assertFalse(PlanRules.coversGrant(s, 4))
        assertTrue(PlanRules.coversGrant(none, 0))
        assertEquals(NamespaceState(6, null, null, 6), PlanRules.pullGrant(none, 6))
        assertTrue(PlanRules.olderPlan(2, 5, 2, 4))
        assertFalse(PlanRules.olderPlan(2, 5, 3, 0))
        assertEquals(NamespaceState(null, 3, 7, null), PlanRules.retained(NamespaceState(null, null, 7, null), s))
        assertNull(PlanRules.retained(null, NamespaceState(9, null, null, 9)))
        assertTrue(PlanRules.fits(3, 3))
        assertFalse(PlanRules.fits(4, 3))
        val bars = listOf(SourceBar("k", 5))
        assertTrue(PlanRules.sourceBarred(setOf("k"), 5, bars))
        assertFalse(PlanRules.sourceBarred(setOf("k"), 6, bars))
        assertFalse(PlanRules.sourceBarred(null, 0, bars))
        // The inventory confirms an entry only for the same revision and time under an admitted epoch.
        assertEquals(6L, PlanRules.confirmedEpoch(s, 1, 6, "a", 10, "a", 10))
        assertEquals(1L, PlanRules.confirmedEpoch(s, 1, 4, "a", 10, "a", 10))
        assertEquals(2L, PlanRules.confirmedBasedOn(s, 2, 6, 9, "a", 10, "b", 10))
    }

    @Test
    fun modePolicy() {
        fun fired(delay: Long, since: Long? = null, drift: Long = 0, exact: Boolean = true) =
            ModePolicy.Fired("alarm", 1_000_000, 1_000_000 + delay, Alarms.MODE_EXACT, exact, exact,
                900_000, 100_000, 200_000 + delay + drift, since)
        assertEquals(ModePolicy.Outcome.SUCCESS, ModePolicy.calibration(fired(30_000), false))
        assertEquals(ModePolicy.Outcome.LATE, ModePolicy.calibration(fired(120_000), false))
        assertEquals(ModePolicy.Outcome.INCONCLUSIVE, ModePolicy.calibration(fired(120_000), true))
        assertEquals(ModePolicy.Outcome.INCONCLUSIVE, ModePolicy.calibration(fired(120_000, drift = 3_600_000), false))
        assertEquals(ModePolicy.Outcome.INCONCLUSIVE, ModePolicy.calibration(fired(120_000, since = 60_000), false))
        assertEquals(Alarms.MODE_ALARM_CLOCK, ModePolicy.next(Alarms.MODE_EXACT, false, fired(120_000)))
        assertNull(ModePolicy.next(Alarms.MODE_EXACT, true, fired(120_000)))
        assertNull(ModePolicy.next(Alarms.MODE_EXACT, false, fired(120_000, exact = false)))
        val utc = TimeZone.getTimeZone("UTC")
        assertEquals(3 * 3_600_000L, ModePolicy.nextNight(0, utc))
        assertEquals(27 * 3_600_000L, ModePolicy.nextNight(3 * 3_600_000L, utc))
    }
}
