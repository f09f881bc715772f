/*
 * Decides from a fired alarm whether delivery was on time, whether a calibration probe counts, and
 * whether the automatic mode moves from exact to alarm-clock; also when the next night probe is due.
 */
package ru.garrato.familyassistant.alarms

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

object ModePolicy {
    /** Опоздание больше минуты считается опозданием. */
    private const val LATE_MS = 60_000L
    /** Допустимое расхождение стенных часов и elapsedRealtime между взведением и срабатыванием. */
    private const val CLOCK_DRIFT_MS = 60_000L
    /** Окно квоты allow-while-idle в простое: пробуждение раньше него не показательно. */
    private const val IDLE_QUOTA_MS = 15 * 60_000L
    private const val NIGHT_HOUR = 3

    /** Факт срабатывания; порядок полей — позиционный у Alarms и Calibration. */
    data class Fired(
        val source: String,
        val plannedAt: Long,
        val firedAt: Long,
        val mode: String,
        val planExact: Boolean,
        val exactNow: Boolean,
        val armedWall: Long,
        val armedElapsed: Long,
        val firedElapsed: Long,
        val sincePreviousFire: Long?,
    )

    enum class Outcome { SUCCESS, LATE, INCONCLUSIVE }

    /** Срабатывание что-то говорит о доставке: точный будильник, часы не переводились, квота не мешала. */
    private fun conclusive(fired: Fired): Boolean {
        if (!fired.planExact || !fired.exactNow) return false
        if (fired.armedWall <= 0 || fired.armedElapsed <= 0 || fired.firedElapsed < fired.armedElapsed) return false
        val wall = fired.firedAt - fired.armedWall
        val elapsed = fired.firedElapsed - fired.armedElapsed
        if (abs(wall - elapsed) > CLOCK_DRIFT_MS) return false
        val since = fired.sincePreviousFire
        return since == null || since >= IDLE_QUOTA_MS
    }

    private fun late(fired: Fired): Boolean = fired.firedAt - fired.plannedAt > LATE_MS

    fun calibration(fired: Fired, interactive: Boolean): Outcome = when {
        interactive || !conclusive(fired) -> Outcome.INCONCLUSIVE
        late(fired) -> Outcome.LATE
        else -> Outcome.SUCCESS
    }

    /** Новый вид или null (оставить): только автоматический точный вид уходит в «будильник» при показательном опоздании. */
    fun next(mode: String, manual: Boolean, fired: Fired): String? =
        if (!manual && mode == Alarms.MODE_EXACT && conclusive(fired) && late(fired)) Alarms.MODE_ALARM_CLOCK
        else null

    /** Ближайшие 03:00 по местному времени строго после now. */
    fun nextNight(now: Long, zone: TimeZone): Long {
        val calendar = Calendar.getInstance(zone)
        calendar.timeInMillis = now
        calendar.set(Calendar.HOUR_OF_DAY, NIGHT_HOUR)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        if (calendar.timeInMillis <= now) calendar.add(Calendar.DAY_OF_YEAR, 1)
        return calendar.timeInMillis
    }

    /** Квоту простоя тратит только пробуждение при выключенном экране. */
    fun spendsIdleQuota(interactive: Boolean): Boolean = !interactive
}
