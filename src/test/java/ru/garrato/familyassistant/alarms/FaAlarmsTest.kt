/*
 * Exercises the FaAlarms plugin through TestApp: one-off reminders that are scheduled, listed,
 * cancelled, fired and re-armed after boot, delivery mode and calibration, and household plan
 * calls guarded by a session generation. The last two tests call PlanRules and ModePolicy directly
 * as pure functions. An alarm is fired by advancing Robolectric's clock to its trigger time,
 * firing it through ShadowAlarmManager and pumping so receivers and services run. Household calls
 * carry userId, householdId and the generation of a session opened with NativeSession.bind.
 */
package ru.garrato.familyassistant.alarms

import android.app.AlarmManager
import android.content.Intent
import android.os.PowerManager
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
import ru.garrato.familyassistant.TestApp
import ru.garrato.familyassistant.push.NativeSession

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ru.garrato.familyassistant"])
class FaAlarmsTest {
    /**
     * Built on first use of t, so a test can set shadows such as the exact-alarm permission before
     * the activity starts; tearDown closes it only if it was created.
     */
    private var app: TestApp? = null
    private val t: TestApp get() = app ?: TestApp().also { app = it }

    @After
    fun tearDown() { app?.close() }

    /**
     * A getter, so each use shadows the AlarmManager of the current app.
     */
    private val am get() = shadowOf(t.app.getSystemService(AlarmManager::class.java))

    /** Opens a session as FaPush.start does and returns the fields plan calls carry. */
    private fun household(hh: String = "h1"): String {
        val lease = NativeSession.bind(t.app, "http://localhost:1", "tok1", "u1", "d1")
        return """"userId":"u1","householdId":"$hh","generation":"${lease.identity.generation}""""
    }

    private fun fire(at: Long) {
        // single() fails the test unless exactly one scheduled alarm has that trigger time.
        val alarm = am.scheduledAlarms.single { it.triggerAtTime == at }
        // The clock is moved to the trigger time before firing, so code that reads the clock on
        // delivery sees the intended moment.
        ShadowSystemClock.advanceBy(Duration.ofMillis(at - ShadowSystem.currentTimeMillis()))
        am.fireAlarm(alarm)
        t.pump()
    }

    @Test
    fun scheduleListCancelAndFire() {
        t.grantNotifications()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        household()
        val now = ShadowSystem.currentTimeMillis()
        t.ok("FaAlarms.schedule", """{"id":"r1","at":${now + 60_000},"title":"One"}""")
        t.ok("FaAlarms.schedule", """{"id":"r2","at":${now + 120_000},"title":"Two"}""")
        // A non-numeric at is rejected with the validation message.
        assertEquals("Нужны id и at", t.err("FaAlarms.schedule", """{"id":"r3","at":"soon"}"""))
        val items = t.ok("FaAlarms.list").getJSONArray("items")
        assertEquals(2, items.length())
        // armed reports whether the item currently has an alarm registered with AlarmManager, as
        // the boot test shows by cancelling them.
        assertTrue(items.getJSONObject(0).getBoolean("armed"))
        assertEquals(true, t.ok("FaAlarms.cancel", """{"id":"r1"}""")["removed"])
        // After r1's cancel only r2 is left. Firing it shows one notification titled Two, emits
        // one fired event and removes it from the list.
        fire(now + 120_000)
        assertEquals(listOf("Two"), t.shown().map { it.notification.extras.getCharSequence("android.title").toString() })
        assertEquals("r2", t.events("FaAlarms.fired").single().getString("id"))
        assertEquals(0, t.ok("FaAlarms.list").getJSONArray("items").length())
        t.ok("FaAlarms.clearJournal")
        assertEquals(0, t.ok("FaAlarms.journal").getJSONArray("items").length())
    }

    @Test
    fun deliveryMode() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // With exact alarms permitted, capabilities report exact and the automatic mode resolves
        // to exact.
        assertEquals(true, t.ok("FaAlarms.capabilities")["exact"])
        assertEquals("exact", t.ok("FaAlarms.mode").getString("mode"))
        // A concrete mode marks the choice manual. A missing mode is rejected with the null in its
        // message, and "auto" returns to the derived mode and clears manual.
        assertEquals("alarmClock", t.ok("FaAlarms.setMode", """{"mode":"alarmClock"}""").getString("mode"))
        assertEquals(true, t.ok("FaAlarms.mode")["manual"])
        assertEquals("Неизвестный режим: null", t.err("FaAlarms.setMode"))
        assertEquals("exact", t.ok("FaAlarms.setMode", """{"mode":"auto"}""").getString("mode"))
        assertEquals(false, t.ok("FaAlarms.mode")["manual"])
    }

    @Test
    fun calibrationProbeFires() {
        t.grantNotifications()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        household()
        // After the permission-state broadcast, mode reports a calibration probe at exactly now +
        // 2_100_000 ms; the clock has not moved since, so the offset is exact.
        t.app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setClass(t.app, RescheduleReceiver::class.java))
        t.pump()
        val probe = t.ok("FaAlarms.mode").getJSONObject("calibration").getLong("nextAt")
        assertEquals(ShadowSystem.currentTimeMillis() + 2_100_000, probe)
        // With the screen off the probe is conclusive.
        shadowOf(t.app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        // Firing the probe appends a calibration journal record with outcome success, counts one
        // success and plans a next probe later than this one.
        fire(probe)
        // The record is the last item in the journal.
        val record = t.ok("FaAlarms.journal").getJSONArray("items").let { it.getJSONObject(it.length() - 1) }
        assertEquals("calibration", record.getString("type"))
        val status = t.ok("FaAlarms.mode").getJSONObject("calibration")
        assertEquals("success", record.getString("outcome"))
        assertEquals(1, status.getInt("successes"))
        assertTrue(status.getLong("nextAt") > probe)
    }

    @Test
    fun bootRearmsPending() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        household()
        val at = ShadowSystem.currentTimeMillis() + 600_000
        t.ok("FaAlarms.schedule", """{"id":"r1","at":$at,"title":"One"}""")
        // A reboot drops every alarm and pending intent.
        am.scheduledAlarms.toList().forEach { t.app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!); it.operation!!.cancel() }
        // With every alarm and PendingIntent cancelled, the stored reminder remains but reports
        // not armed.
        assertFalse(t.ok("FaAlarms.list").getJSONArray("items").getJSONObject(0).getBoolean("armed"))
        // BOOT_COMPLETED sent to RescheduleReceiver re-registers the pending item at its original
        // trigger time.
        t.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(t.app, RescheduleReceiver::class.java))
        t.pump()
        assertTrue(t.ok("FaAlarms.list").getJSONArray("items").getJSONObject(0).getBoolean("armed"))
        assertTrue(am.scheduledAlarms.any { it.triggerAtTime == at })
    }

    @Test
    fun householdPlans() {
        val ns = household()
        val at = ShadowSystem.currentTimeMillis() + 600_000
        // planSchedule nests the alarm under "alarm" beside the household fields; revision is
        // optional, as the grants test omits it.
        t.ok("FaAlarms.planSchedule", """{$ns,"alarm":{"id":"p1","at":$at,"title":"Plan","revision":"r1"}}""")
        assertEquals("Нужны id и at", t.err("FaAlarms.planSchedule", """{$ns,"alarm":{"at":$at}}"""))
        // A generation that does not match the bound session is rejected as stale_session.
        assertEquals("stale_session", t.err("FaAlarms.planEntries", """{"userId":"u1","householdId":"h1","generation":"old"}"""))
        val entry = t.ok("FaAlarms.planEntries", "{$ns}").getJSONArray("items").getJSONObject(0)
        assertEquals("p1", entry.getString("id"))
        assertTrue(entry.getBoolean("armed"))
        // planConfirm needs an epoch; with epoch 3 and a matching id, revision and at, the entry's
        // epoch becomes 3.
        assertEquals("Нужен epoch плана", t.err("FaAlarms.planConfirm", "{$ns}"))
        t.ok("FaAlarms.planConfirm", """{$ns,"epoch":3,"alarms":[{"id":"p1","revision":"r1","at":$at}]}""")
        assertEquals(3L, t.ok("FaAlarms.planEntries", "{$ns}").getJSONArray("items").getJSONObject(0).getLong("epoch"))
        assertEquals(false, t.ok("FaAlarms.planState", "{$ns}")["barred"])
        t.ok("FaAlarms.planCancel", """{$ns,"id":"p1"}""")
        assertEquals(0, t.ok("FaAlarms.planEntries", "{$ns}").getJSONArray("items").length())
    }

    @Test
    fun delegatedPlansAndControl() {
        val ns = household()
        val at = ShadowSystem.currentTimeMillis() + 600_000
        val item = """{"id":"p1","at":$at,"revision":"r1","expiresAt":${at + 1}}"""
        // Delegated plans are ordered by namespaceEpoch and planVersion: version 5 is applied,
        // then version 4 under the same epoch reports applied false.
        val accepted = t.ok("FaAlarms.planAcceptDelegated", """{$ns,"plan":{"namespaceEpoch":2,"planVersion":5,"items":[$item]}}""")
        assertEquals(true, accepted["applied"])
        assertEquals(false, t.ok("FaAlarms.planAcceptDelegated", """{$ns,"plan":{"namespaceEpoch":2,"planVersion":4,"items":[]}}""")["applied"])
        assertEquals("Нужен control", t.err("FaAlarms.planCancelRevision", "{$ns}"))
        val until = at + 60_000
        // Cancels revision r1 of p1 and bars source s1 at sourceVersion 7, both expiring one
        // minute after the alarm time.
        t.ok("FaAlarms.planCancelRevision", """{$ns,"control":{"reminderId":"p1","expectedRevision":"r1","expectedAt":$at,"expiresAt":$until}}""")
        t.ok("FaAlarms.planCancelSources", """{$ns,"control":{"sourceKeys":["s1"],"sourceVersion":7,"expiresAt":$until}}""")
        val state = t.ok("FaAlarms.planState", "{$ns}")
        assertEquals(5L, state.getLong("delegatedVersion"))
        assertEquals("p1", state.getJSONArray("cancelled").getJSONObject(0).getString("id"))
        assertEquals("s1", state.getJSONArray("sources").getJSONObject(0).getString("key"))
        // The cancelled revision is refused, a barred source too.
        t.ok("FaAlarms.planSchedule", """{$ns,"alarm":{"id":"p1","at":$at,"revision":"r1"}}""")
        t.ok("FaAlarms.planSchedule", """{$ns,"alarm":{"id":"p2","at":$at,"sourceKeys":["s1"],"basedOn":7}}""")
        assertEquals(0, t.ok("FaAlarms.planEntries", "{$ns}").getJSONArray("items").length())
    }

    @Test
    fun grantsForgetPurgeAndReports() {
        val ns = household()
        // noteGrant records epoch 4 for h1; a later planSchedule without an epoch takes it, as the
        // entry's epoch shows. Without an epoch, noteGrant is rejected.
        t.ok("FaAlarms.noteGrant", "{$ns,\"epoch\":4}")
        assertEquals("Нужны householdId и epoch", t.err("FaAlarms.noteGrant", "{$ns}"))
        val at = ShadowSystem.currentTimeMillis() + 600_000
        t.ok("FaAlarms.planSchedule", """{$ns,"alarm":{"id":"p1","at":$at}}""")
        assertEquals(4L, t.ok("FaAlarms.planEntries", "{$ns}").getJSONArray("items").getJSONObject(0).getLong("epoch"))
        assertEquals("h1", t.ok("FaAlarms.planHouseholds", "{$ns}").getJSONArray("items").getString(0))
        // reportGeneration starts at 1 for epoch 4, floor 5 lifts it to 6, and the new epoch 5
        // starts again at 1.
        assertEquals(1L, t.ok("FaAlarms.planReportGeneration", "{$ns,\"epoch\":4}").getLong("reportGeneration"))
        assertEquals(6L, t.ok("FaAlarms.planReportGeneration", "{$ns,\"epoch\":4,\"floor\":5}").getLong("reportGeneration"))
        assertEquals(1L, t.ok("FaAlarms.planReportGeneration", "{$ns,\"epoch\":5}").getLong("reportGeneration"))
        // planForget drops h1 from planHouseholds; planPurge then leaves list empty and the
        // namespace barred.
        t.ok("FaAlarms.planForget", "{$ns}")
        assertEquals(0, t.ok("FaAlarms.planHouseholds", "{$ns}").getJSONArray("items").length())
        t.ok("FaAlarms.planPurge")
        assertEquals(0, t.ok("FaAlarms.list").getJSONArray("items").length())
        assertEquals(true, t.ok("FaAlarms.planState", "{$ns}")["barred"])
        // A pull started after the bar lifts it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        assertEquals(true, t.ok("FaAlarms.planAllow", """{$ns,"pullStartedAt":${ShadowSystem.currentTimeMillis()}}""")["lifted"])
        assertEquals(false, t.ok("FaAlarms.planState", "{$ns}")["barred"])
    }

    @Test
    fun shownActions() {
        t.grantNotifications()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val ns = household()
        val at = ShadowSystem.currentTimeMillis() + 60_000
        // Each entry in actions comes back from shownActions as one item with that tag once the
        // alarm is shown.
        t.ok("FaAlarms.planSchedule", """{$ns,"alarm":{"id":"p1","at":$at,"title":"Pills","actions":["done","later"]}}""")
        fire(at)
        val items = t.ok("FaAlarms.shownActions", "{$ns}").getJSONArray("items")
        assertEquals(setOf("done", "later"), (0 until items.length()).map { items.getJSONObject(it).getString("tag") }.toSet())
        // A since later than the firing time filters every shown action out.
        assertEquals(0, t.ok("FaAlarms.shownActions", "{$ns,\"since\":${at + 1}}").getJSONArray("items").length())
    }

    @Test
    fun planRules() {
        // From these assertions, the first field holds the grant, the second the revoke bound and
        // the third the invalidation bound; pullGrant sets the first and fourth.
        val none = NamespaceState(null, null, null, null)
        val s = PlanRules.invalidate(PlanRules.revoke(PlanRules.grant(none, 5), 3), 4)
        assertEquals(NamespaceState(5, 3, 4, null), s)
        assertEquals(s, PlanRules.revoke(PlanRules.grant(s, 2), 1)) // bounds never move back
        // With grant 5, revoke 3 and invalidate 4: epoch 3 is revoked, 4 is not admitted but 5 is,
        // coversGrant fails for 4, and an empty state covers 0.
        assertTrue(PlanRules.revoked(s, 3))
        assertFalse(PlanRules.admitted(s, 4))
        assertTrue(PlanRules.admitted(s, 5))
        assertFalse(PlanRules.coversGrant(s, 4))
        assertTrue(PlanRules.coversGrant(none, 0))
        assertEquals(NamespaceState(6, null, null, 6), PlanRules.pullGrant(none, 6))
        // olderPlan(2, 5, 2, 4) holds while olderPlan(2, 5, 3, 0) does not: a higher epoch in the
        // second pair is not older, even with version 0.
        assertTrue(PlanRules.olderPlan(2, 5, 2, 4))
        assertFalse(PlanRules.olderPlan(2, 5, 3, 0))
        // retained keeps revoke 3 from s and invalidation 7 from the first argument and drops the
        // grant; with a null first argument and only grant fields in the second, it yields null.
        assertEquals(NamespaceState(null, 3, 7, null), PlanRules.retained(NamespaceState(null, null, 7, null), s))
        assertNull(PlanRules.retained(null, NamespaceState(9, null, null, 9)))
        // fits holds for equal values and fails when the first exceeds the second.
        assertTrue(PlanRules.fits(3, 3))
        assertFalse(PlanRules.fits(4, 3))
        val bars = listOf(SourceBar("k", 5))
        // basedOn 5 against a bar on k at 5 is barred, basedOn 6 is not, and null keys are never
        // barred.
        assertTrue(PlanRules.sourceBarred(setOf("k"), 5, bars))
        assertFalse(PlanRules.sourceBarred(setOf("k"), 6, bars))
        assertFalse(PlanRules.sourceBarred(null, 0, bars))
        // The inventory confirms an entry only for the same revision and time under an admitted epoch.
        assertEquals(6L, PlanRules.confirmedEpoch(s, 1, 6, "a", 10, "a", 10))
        // Epoch 4 is not admitted under s, so the stored 1 stays, whereas the admitted 6 on the
        // line above was taken.
        assertEquals(1L, PlanRules.confirmedEpoch(s, 1, 4, "a", 10, "a", 10))
        // The revisions a and b differ, so confirmedBasedOn keeps the stored 2 rather than 9.
        assertEquals(2L, PlanRules.confirmedBasedOn(s, 2, 6, 9, "a", 10, "b", 10))
    }

    @Test
    fun modePolicy() {
        // Each sample is scheduled at 1_000_000 and fires delay later; drift is added only to the
        // ninth argument, and a large drift makes calibration inconclusive.
        fun fired(delay: Long, since: Long? = null, drift: Long = 0, exact: Boolean = true) =
            ModePolicy.Fired("alarm", 1_000_000, 1_000_000 + delay, Alarms.MODE_EXACT, exact, exact,
                900_000, 100_000, 200_000 + delay + drift, since)
        // 30_000 late is SUCCESS and 120_000 is LATE. A true second argument, a drift of 3_600_000
        // or a non-null since each turn 120_000 into INCONCLUSIVE.
        assertEquals(ModePolicy.Outcome.SUCCESS, ModePolicy.calibration(fired(30_000), false))
        assertEquals(ModePolicy.Outcome.LATE, ModePolicy.calibration(fired(120_000), false))
        assertEquals(ModePolicy.Outcome.INCONCLUSIVE, ModePolicy.calibration(fired(120_000), true))
        assertEquals(ModePolicy.Outcome.INCONCLUSIVE, ModePolicy.calibration(fired(120_000, drift = 3_600_000), false))
        assertEquals(ModePolicy.Outcome.INCONCLUSIVE, ModePolicy.calibration(fired(120_000, since = 60_000), false))
        // next moves exact to alarm clock after a late exact firing, and returns null when its
        // second argument is true or the firing was not exact.
        assertEquals(Alarms.MODE_ALARM_CLOCK, ModePolicy.next(Alarms.MODE_EXACT, false, fired(120_000)))
        assertNull(ModePolicy.next(Alarms.MODE_EXACT, true, fired(120_000)))
        assertNull(ModePolicy.next(Alarms.MODE_EXACT, false, fired(120_000, exact = false)))
        val utc = TimeZone.getTimeZone("UTC")
        // In UTC, nextNight from the epoch is 03:00 that day, and from exactly 03:00 it is 03:00
        // the next day.
        assertEquals(3 * 3_600_000L, ModePolicy.nextNight(0, utc))
        assertEquals(27 * 3_600_000L, ModePolicy.nextNight(3 * 3_600_000L, utc))
    }
}
