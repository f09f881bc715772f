/*
 * Runs nightly probe exact alarms to check whether the device delivers them on time, keeping
 * progress as one JSON object under "calibration" in the alarm preferences. ensure decides whether
 * to arm the single probe PendingIntent and for when. fired scores each delivery through
 * ModePolicy.calibration, records the result and arms the next night until calibration is done.
 * ensure, fired and status all hold JsonList.LOCK, so their reads and writes of the stored object
 * don't interleave with each other or with DirectBootStorage. Calibration finishes after three
 * successes, or after a late delivery that Alarms.afterFire accepts.
 */
package ru.garrato.familyassistant.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject
import ru.garrato.familyassistant.notify.Channels
import ru.garrato.familyassistant.push.SessionAdmission
import ru.garrato.familyassistant.util.JsonList

/**
 * Калибровка точных будильников: пробные ночные срабатывания проверяют, доставляет ли
 * устройство будильники вовремя.
 */
object Calibration {
    const val ACTION = "ru.garrato.familyassistant.ALARM_CALIBRATE"
    private const val KEY = "calibration"

    /**
     * A missing or unparseable value gives an empty object, so every field reads as its default, 0
     * or false.
     */
    private fun state(context: Context): JSONObject =
        try {
            JSONObject(Alarms.prefs(context).getString(KEY, "{}") ?: "{}")
        } catch (exception: Exception) {
            JSONObject()
        }

    private fun save(context: Context, state: JSONObject) {
        Alarms.prefs(context).edit().putString(KEY, state.toString()).commit()
    }

    /**
     * Cancels the probe and empties the state, so a later ensure starts over with nextAt 0 and
     * zero successes.
     */
    fun clear(context: Context) {
        disarm(context)
        save(context, JSONObject())
    }

    /** Снимает только будильник; накопленные успехи сохраняются. */
    fun pause(context: Context) = disarm(context)

    /**
     * Returns a fresh object holding three fields; nextAt 0 means nothing has been planned yet.
     */
    @Throws(JSONException::class)
    fun status(context: Context): JSONObject = synchronized(JsonList.LOCK) {
        val state = state(context)
        JSONObject()
            .put("successes", state.optInt("successes"))
            .put("nextAt", state.optLong("nextAt"))
            .put("done", state.optBoolean("done"))
    }

    /**
     * With a fixed request code 0 and a fixed action, every call resolves to the same
     * PendingIntent, so at most one probe exists.
     */
    private fun pendingIntent(context: Context, flags: Int): PendingIntent? {
        val intent = Intent(context, AlarmReceiver::class.java).setAction(ACTION)
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            flags or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this reports whether a
     * probe is still pending.
     */
    private fun armed(context: Context): Boolean = pendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null

    private fun disarm(context: Context) {
        val pending = pendingIntent(context, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(pending)
        // Cancelling the PendingIntent itself as well makes armed() return false afterwards.
        pending.cancel()
    }

    /** Если ОС отвергает точный будильник, ожидание снимается, а состояние не меняется. */
    private fun arm(context: Context, state: JSONObject, at: Long) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        try {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } catch (exception: RuntimeException) {
            pending.cancel()
            return
        }
        // armedWall and armedElapsed are saved so that fired can pass both clocks of the arming
        // moment to ModePolicy.Fired.
        state.put("nextAt", at)
            .put("armedWall", System.currentTimeMillis())
            .put("armedElapsed", SystemClock.elapsedRealtime())
        save(context, state)
    }

    /**
     * Requires both exact-alarm permission and a postable "reminders" channel.
     */
    private fun ready(context: Context): Boolean =
        Alarms.canExact(context) && Channels.canPost(context, Channels.REMINDERS)

    /** Перевод часов или смена часового пояса переносит пробу на следующую ночь. */
    fun ensure(context: Context, reason: String) {
        synchronized(JsonList.LOCK) {
            if (DirectBootStorage.admission(context) != SessionAdmission.OPEN) {
                disarm(context)
                return
            }
            val state = state(context)
            // A finished calibration is never re-armed, even after a clock change.
            if (state.optBoolean("done")) return
            if (Alarms.mode(context) != Alarms.MODE_EXACT ||
                Alarms.manualMode(context) ||
                !ready(context)
            ) {
                disarm(context)
                return
            }
            val timeChangedWithinDay = reason == "time_set" || reason == "timezone"
            val now = System.currentTimeMillis()
            val nextAt = state.optLong("nextAt", 0)
            // True when a plan exists (nextAt ≥ 1) but lies more than 172,800,000 ms, that is 48
            // hours, before now.
            val stalePlan =
                nextAt in 1 until now - 172_800_000L
            // A pending probe is kept unless the clock or time zone changed or the stored plan is
            // stale.
            if (armed(context) && !timeChangedWithinDay && !stalePlan) return
            // With now = T: nextAt 0 gives T + 2,100,000 ms (35 minutes); a future nextAt is kept
            // unless the time changed; any other case goes to the next night.
            val target =
                when {
                    nextAt == 0L -> now + 2_100_000L
                    nextAt > now && !timeChangedWithinDay -> nextAt
                    else -> ModePolicy.nextNight(now, TimeZone.getDefault())
                }
            // The old probe is cancelled first, so only the new target stays scheduled.
            disarm(context)
            arm(context, state, target)
        }
    }

    fun fired(context: Context) {
        synchronized(JsonList.LOCK) {
            if (DirectBootStorage.admission(context) != SessionAdmission.OPEN) {
                disarm(context)
                return
            }
            val state = state(context)
            val firedAt = System.currentTimeMillis()
            val elapsed = SystemClock.elapsedRealtime()
            // Without a PowerManager the screen counts as interactive.
            val interactive =
                context
                    .getSystemService(PowerManager::class.java)
                    ?.isInteractive
                    ?: true
            // Arguments are positional and must follow the order of the ModePolicy.Fired
            // constructor; plannedAt comes from the stored nextAt.
            val fired =
                ModePolicy.Fired(
                    "calibration",
                    state.optLong("nextAt"),
                    firedAt,
                    Alarms.mode(context),
                    true,
                    Alarms.canExact(context),
                    state.optLong("armedWall", 0),
                    state.optLong("armedElapsed", 0),
                    elapsed,
                    Alarms.sincePreviousFire(context, elapsed),
                )
            val outcome = ModePolicy.calibration(fired, interactive)
            // Non-LATE outcomes count at once; Alarms.afterFire is called only for LATE outcomes,
            // and its result decides them.
            val countsAsHandled = outcome != ModePolicy.Outcome.LATE || Alarms.afterFire(context, fired)
            val successes =
                state.optInt("successes") +
                    if (outcome == ModePolicy.Outcome.SUCCESS) {
                        1
                    } else {
                        0
                    }
            // && binds tighter than ||. Example: 2 stored successes plus a SUCCESS gives 3 and
            // done; a LATE outcome accepted by afterFire is done whatever the count.
            val done =
                countsAsHandled && outcome == ModePolicy.Outcome.LATE ||
                    successes >= 3
            state.put("successes", successes).put("done", done)
            save(context, state)
            // Clears the PendingIntent that just fired, so the re-arm below creates a fresh one.
            disarm(context)
            Alarms.log(
                context,
                "calibrated",
                JSONObject()
                    .put("type", "calibration")
                    .put("plannedAt", fired.plannedAt)
                    .put("firedAt", firedAt)
                    .put("interactive", interactive)
                    .put("outcome", outcome.name.lowercase())
                    .put("successes", successes),
            )
            Alarms.noteWake(context, elapsed)
            // Пока калибровка не завершена, следующая проба ставится на следующую ночь.
            if (!done) arm(context, state, ModePolicy.nextNight(firedAt, TimeZone.getDefault()))
        }
    }
}
