/*
 * Keeps a persisted list of reminder records (pending) and arms one AlarmManager broadcast per
 * record id, choosing between exact, alarm-clock and inexact delivery. schedule stores a record
 * and then arms it; fire handles a due record by showing it at most once through the shown
 * journal, removing it from pending, disarming it and logging a "fired" entry; rescheduleAll
 * re-arms or catches up the whole list. The current mode, the manual flag and the last wake stamp
 * live in the same prefs file as pending and the journal. Public mutators hold JsonList.LOCK so
 * that reads and rewrites of pending do not interleave. After a real alarm fires, the mode can
 * switch through ModePolicy, and a switch re-arms every record that has an ns.
 */
package ru.garrato.familyassistant.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONObject
import ru.garrato.familyassistant.notify.Channels
import ru.garrato.familyassistant.notify.Notifier
import ru.garrato.familyassistant.notify.Shown
import ru.garrato.familyassistant.notify.ShownActions
import ru.garrato.familyassistant.notify.ShownJournal
import ru.garrato.familyassistant.push.NativeSession
import ru.garrato.familyassistant.util.JsonList

/**
 * Нативный слой напоминаний на AlarmManager.
 *
 * Повторный показ отсекает журнал показов в [fire]: такое срабатывание пишется
 * в журнал строкой «fired» с source «duplicate».
 *
 * Расписание хранится как pending JSON, а [rescheduleAll] взводит его заново.
 */
object Alarms {
  private const val PREFS = "fa_alarms"
  /**
   * Upper bound on stored reminders; store checks it through PlanRules.fits before adding a
   * record.
   */
  private const val PENDING_LIMIT = 500
  /**
   * Action and extra set on every fire intent built by fireIntent.
   */
  const val ACTION_FIRE = "ru.garrato.familyassistant.ALARM_FIRE"
  const val EXTRA_ID = "id"

  /** Вид будильника. Поле `mode` в записи планировщика: точный или «будильник». */
  const val MODE_EXACT = "exact"
  const val MODE_ALARM_CLOCK = "alarmClock"

  /**
   * Насколько раньше запланированного срабатывание ещё считается вовремя;
   * более раннее срабатывание будильника взводится заново.
   */
  private const val EARLY_MS = 5_000L

  /**
   * All keys of this object, including mode, modeManual, lastFireElapsed, pending and journal,
   * share one prefs file obtained through DirectBootStorage.
   */
  fun prefs(context: Context): SharedPreferences = DirectBootStorage.prefs(context, PREFS)
  fun pending(context: Context): JsonList = JsonList(prefs(context), "pending", PENDING_LIMIT)
  /**
   * The journal keeps at most 300 records, against 500 for pending.
   */
  fun journal(context: Context): JsonList = JsonList(prefs(context), "journal", 300)

  /** Слушатель записей журнала: получает событие и саму запись. */
  @Volatile var listener: ((String, JSONObject) -> Unit)? = null

  /**
   * The listener runs after the append, on the caller's thread; it is volatile so that a listener
   * set on another thread is seen here.
   */
  fun log(context: Context, event: String, record: JSONObject) {
    journal(context).append(record)
    listener?.invoke(event, record)
  }

  /**
   * Можно ли ставить точные будильники: до Android 12 всегда, дальше по
   * [AlarmManager.canScheduleExactAlarms].
   */
  fun canExact(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    // With no AlarmManager service, exact scheduling is reported as unavailable.
    val am = context.getSystemService(AlarmManager::class.java) ?: return false
    return am.canScheduleExactAlarms()
  }

  /** Текущий вид будильника: [MODE_ALARM_CLOCK] или [MODE_EXACT]. */
  fun mode(context: Context): String =
    if (prefs(context).getString(MODE_KEY, MODE_EXACT) == MODE_ALARM_CLOCK) MODE_ALARM_CLOCK else MODE_EXACT

  private const val MODE_KEY = "mode"
  private const val MANUAL_KEY = "modeManual"
  private const val LAST_FIRE_KEY = "lastFireElapsed"

  /** Вид задан руками, а не выбран автоматикой. */
  fun manualMode(context: Context): Boolean =
    prefs(context).getBoolean(MANUAL_KEY, false)

  /** Задать вид вручную. Запись о смене пишется под тем же локом. */
  fun setManualMode(context: Context, mode: String): Boolean = synchronized(JsonList.LOCK) {
    // The "from" field is read before applyMode writes the new mode, so it records the old value.
    applyMode(
      context, mode, manual = true,
      JSONObject().put("type", "mode").put("at", System.currentTimeMillis())
        .put("from", mode(context)).put("to", mode).put("reason", "manual")
    )
  }

  /** Снять ручную привязку: сбросить калибровку и вернуться к точному виду. */
  fun resetAuto(context: Context): Boolean = synchronized(JsonList.LOCK) {
    val record = JSONObject().put("type", "mode").put("at", System.currentTimeMillis())
      .put("from", mode(context)).put("to", MODE_EXACT).put("reason", "auto")
    // Calibration is cleared before the switch, and applyMode then calls Calibration.ensure with
    // the new mode.
    Calibration.clear(context)
    applyMode(context, MODE_EXACT, manual = false, record)
  }

  /**
   * Смена вида перевзводит все записи с `ns` под тем же локом.
   * @return записан ли новый вид в prefs.
   */
  private fun applyMode(context: Context, to: String, manual: Boolean, record: JSONObject): Boolean {
    // commit is synchronous, and its result is what the caller gets back, even though the
    // re-arming below runs either way.
    val written = prefs(context).edit().putString(MODE_KEY, to).putBoolean(MANUAL_KEY, manual).commit()
    val list = pending(context).all()
    for (note in list) {
      // Records without ns keep their own mode and are not re-armed here.
      if (note.has("ns")) {
        note.put("mode", to)
        armSafely(context, note)
      }
    }
    // Saving the list persists the new mode together with the exact flag and the armed stamps
    // written by armSafely.
    pending(context).save(list)
    log(context, "modeChanged", record)
    Calibration.ensure(context, "mode")
    return written
  }

  /**
   * Сколько прошло с прошлого учтённого пробуждения, или null, если метки нет
   * или она позже текущего момента.
   */
  fun sincePreviousFire(context: Context, nowElapsed: Long): Long? {
    val stamp = prefs(context).getLong(LAST_FIRE_KEY, 0L)
    // A zero stamp or a stamp ahead of now, for example after a reboot reset elapsedRealtime,
    // yields null; a stamp of 10_000 at now 25_000 yields 15_000.
    if (stamp <= 0 || stamp > nowElapsed) return null
    return nowElapsed - stamp
  }

  /** Запомнить момент пробуждения, если оно тратит квоту простоя ([ModePolicy.spendsIdleQuota]). */
  fun noteWake(context: Context, nowElapsed: Long = SystemClock.elapsedRealtime()) {
    val pm = context.getSystemService(PowerManager::class.java)
    // If PowerManager is missing, isInteractive is treated as true.
    if (!ModePolicy.spendsIdleQuota(pm?.isInteractive != false)) return
    prefs(context).edit().putLong(LAST_FIRE_KEY, nowElapsed).commit()
  }

  /**
   * Перейти на вид, который [ModePolicy.next] выбирает по факту срабатывания.
   * @return true, если менять нечего, иначе записан ли новый вид.
   */
  fun afterFire(context: Context, fired: ModePolicy.Fired): Boolean {
    // A null from ModePolicy.next means keep the current mode, which is reported as success.
    val to = ModePolicy.next(mode(context), manualMode(context), fired) ?: return true
    // lateMs is firedAt minus plannedAt; a record planned at 1_000 and fired at 61_000 logs
    // 60_000.
    return applyMode(
      context, to, manual = false,
      JSONObject()
        .put("type", "mode").put("at", fired.firedAt)
        .put("from", fired.mode).put("to", to)
        .put("reason", if (fired.source == "calibration") "calibration" else "late")
        .put("plannedAt", fired.plannedAt).put("lateMs", fired.firedAt - fired.plannedAt)
    )
  }

  /**
   * Intent с data, уникальной на напоминание. PendingIntent различаются по data,
   * а не по extras, поэтому requestCode у всех один.
   */
  private fun fireIntent(context: Context, id: String): Intent =
    Intent(context, AlarmReceiver::class.java)
      .setAction(ACTION_FIRE)
      .setData(Uri.parse("fa-alarm:" + Uri.encode(id)))
      .putExtra(EXTRA_ID, id)

  /**
   * All ids share requestCode 0, so the data URI keeps them apart: id "a b" becomes
   * fa-alarm:a%20b, and FLAG_IMMUTABLE is always added to the caller's flags.
   */
  private fun pendingIntent(context: Context, id: String, flags: Int): PendingIntent? =
    PendingIntent.getBroadcast(
      context,
      0,
      fireIntent(context, id),
      flags or PendingIntent.FLAG_IMMUTABLE
    )

  /** Взведён ли будильник для id. */
  fun isArmed(context: Context, id: String): Boolean =
    pendingIntent(context, id, PendingIntent.FLAG_NO_CREATE) != null

  /** Отметить момент взведения по стенным часам и по elapsedRealtime. */
  private fun stamp(note: JSONObject) {
    note.put("armedWall", System.currentTimeMillis())
    note.put("armedElapsed", SystemClock.elapsedRealtime())
  }

  /**
   * Взвести будильник по записи. Возвращает, точный ли он; отказ системы
   * взводить уходит наружу как [AlarmLimitException].
   */
  private fun arm(context: Context, note: JSONObject): Boolean {
    val am = context.getSystemService(AlarmManager::class.java) ?: return false
    val id = note.getString("id")
    val at = note.getLong("at")
    // FLAG_UPDATE_CURRENT reuses the PendingIntent already registered for this id, so arming again
    // replaces the earlier alarm instead of adding a second one.
    val pi = pendingIntent(context, id, PendingIntent.FLAG_UPDATE_CURRENT) ?: return false
    // Permission is checked at arm time, so a record stored as exact can still be armed inexactly.
    val exact = canExact(context)
    return try {
      if (exact) {
        if (note.optString("mode") == MODE_ALARM_CLOCK) {
          // Alarm-clock mode is used only when exact scheduling is allowed; the alarm info points
          // at the app's open intent, and the method returns true here.
          am.setAlarmClock(AlarmManager.AlarmClockInfo(at, Channels.openAppIntent(context, 0)), pi)
          return exact
        }
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
      } else {
        // Без доступа к точным будильникам система доставит в своём окне неточности.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
      }
      exact
    } catch (e: SecurityException) {
      // A SecurityException from the exact call falls back to an inexact alarm for the same time,
      // and the record is marked not exact.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
      false
    } catch (e: IllegalStateException) {
      // The system's IllegalStateException is rethrown as AlarmLimitException with the same
      // message.
      throw AlarmLimitException(e.message)
    }
  }

  /**
   * Взвести и записать exact и отметку взведения. При отказе системы снимает
   * будильник, если до вызова его не было.
   */
  private fun armSafely(context: Context, note: JSONObject): Boolean {
    val id = note.optString("id")
    // Captured before arming, so a failure removes only an alarm that this call would have
    // created.
    val wasArmed = isArmed(context, id)
    return try {
      // The stamps are written before arming, so they are in the record even if arming throws.
      stamp(note)
      note.put("exact", arm(context, note))
      true
    } catch (e: IllegalStateException) {
      // If an alarm was already armed for this id, it is left in place and only false is returned.
      if (!wasArmed) disarm(context, id)
      false
    }
  }

  /** Снять взведение, если оно было. «Не взведён» штатно, и не ошибка. */
  private fun disarm(context: Context, id: String) {
    // FLAG_NO_CREATE returns null when nothing is registered, so disarming an unknown id does
    // nothing.
    val pi = pendingIntent(context, id, PendingIntent.FLAG_NO_CREATE) ?: return
    context.getSystemService(AlarmManager::class.java)?.cancel(pi)
    // Cancelling the PendingIntent too means that isArmed for this id turns false.
    pi.cancel()
  }

  /**
   * Записать в pending вместо записи с тем же id, с проверкой размера.
   * Бросает AlarmLimitException, если предел.
   */
  private fun store(context: Context, note: JSONObject) {
    val id = note.getString("id")
    // The old record with this id is removed before the size check, so replacing an existing
    // reminder does not count it twice.
    pending(context).update { list ->
      list.removeAll { it.optString("id") == id }
      if (!PlanRules.fits(list.size + 1, PENDING_LIMIT))
        throw AlarmLimitException("Система не даёт поставить больше напоминаний")
      list.add(note)
    }
  }

  /**
   * Сохранить напоминание и взвести. Если система отказала, pending
   * возвращается к тому, что стояло до вызова.
   */
  fun schedule(context: Context, note: JSONObject): JSONObject = synchronized(JsonList.LOCK) {
    // Throws before anything is stored when there is no current session; this check is outside the
    // try below.
    check(NativeSession.current(context) != null) { "stale_session" }
    val id = note.getString("id")
    // The old record is kept so that a failed arm can put it back into pending.
    val previous = pending(context).all().firstOrNull { it.optString("id") == id }
    note.put("createdAt", System.currentTimeMillis())
    // The predicted exact flag is stored first and corrected below if arm reports otherwise.
    note.put("exact", canExact(context))
    stamp(note)
    store(context, note)
    try {
      val granted = arm(context, note)
      // For example, canExact is true but setExactAndAllowWhileIdle throws SecurityException: arm
      // returns false and the record is stored again with exact false.
      if (granted != note.optBoolean("exact")) {
        note.put("exact", granted)
        store(context, note)
      }
      note
    } catch (e: IllegalStateException) {
      // With an earlier record, only pending is restored; with none, the new record is removed and
      // its alarm cancelled.
      if (previous != null) store(context, previous)
      else {
        pending(context).update { list -> list.removeAll { it.optString("id") == id } }
        disarm(context, id)
      }
      throw e
    }
  }

  /** Снять все будильники и очистить pending и журнал. */
  fun clearAccountData(context: Context): Unit = synchronized(JsonList.LOCK) {
    // Every stored id is disarmed before the lists are cleared, because the ids are lost once
    // pending is empty.
    for (note in pending(context).all()) disarm(context, note.optString("id"))
    // A failed clear throws IllegalStateException with this message; the alarms are already
    // cancelled at that point.
    check(pending(context).clear()) { "alarms_clear_failed" }
    check(journal(context).clear()) { "alarm_journal_clear_failed" }
  }

  /** Снять по id: взведение + запись из pending. Идемпотентна. */
  fun cancel(context: Context, id: String): Boolean = synchronized(JsonList.LOCK) {
    // Disarming first and then removing makes repeated calls with the same id harmless.
    disarm(context, id)
    pending(context).update { list -> list.removeAll { it.optString("id") == id } }
  }

  /**
   * Сработало напоминание.
   * @param id напоминание, @param source «alarm» или «catchup:<причина>».
   * true, если запись найдена и обработана.
   */
  fun fire(context: Context, id: String, source: String): Boolean = synchronized(JsonList.LOCK) {
    // An id no longer in pending, for example already fired or cancelled, returns false without
    // logging anything.
    val note = pending(context).all().firstOrNull { it.optString("id") == id } ?: return false
    // Без допуска будильников запись снимается и не показывается.
    if (!DirectBootStorage.admission(context).alarms) {
      // Without alarm admission, the record is dropped entirely rather than kept for later.
      cancel(context, id)
      return false
    }
    val now = System.currentTimeMillis()
    val at = note.optLong("at")
    // Будильник сработал заметно раньше срока: взводим его заново.
    if (source == "alarm" && at - now > EARLY_MS) {
      // Only real alarms are re-armed here; for at = now + 8_000 the difference of 8_000 exceeds
      // EARLY_MS and the alarm is set again, while now + 3_000 goes on to be shown.
      armSafely(context, note)
      store(context, note)
      return false
    }
    val title = note.optString("title", "Напоминание")
    val expiresAt = note.optLong("expiresAt", 0L)
    val blocked = when {
      // An expiresAt of 0 means no expiry; any value from 1 up to now marks the record expired.
      expiresAt in 1..now -> "expired"
      PlanStore.blocked(context, note) -> "blocked"
      else -> null
    }
    val actions = actionsOf(note)
    // Blocked or expired records skip showing, so fate stays null and "shown" is logged as false.
    val fate = if (blocked != null) null else
      Shown.withJournal(context) { dedupe ->
        showOnce(dedupe, note, actions, now) { post(context, note, now) }
      }
    // The record is removed and disarmed whatever the show outcome, including a duplicate.
    pending(context).update { list -> list.removeAll { it.optString("id") == id } }
    disarm(context, id)
    val fired = JSONObject()
      .put("type", "fired").put("id", id).put("title", title)
      .put("plannedAt", at).put("firedAt", now)
      .put("mode", note.optString("mode", MODE_EXACT)).put("exact", note.optBoolean("exact", true))
      .put("source",
        blocked ?: if (fate === Shown.Outcome.DUPLICATE) "duplicate" else source
      )
      .put("shown", fate == Shown.Outcome.SHOWN || fate == Shown.Outcome.UNSAVED)
      .put("ns", note.optString("ns")).put("householdId", note.optString("hh"))
      .put("epoch", note.optLong("epoch", 0L))
    if (actions.isNotEmpty()) fired.put("actions", actions.size)
    log(context, "fired", fired)
    // Only real alarms feed ModePolicy and the wake stamp; catch-up runs from rescheduleAll do
    // not.
    if (source == "alarm") {
      val firedElapsed = SystemClock.elapsedRealtime()
      afterFire(context, firedFact(context, note, source, now, firedElapsed))
      noteWake(context, firedElapsed)
    }
    true
  }

  /**
   * Показать уведомление один раз: через журнал действий, если они есть и
   * известны пользователь из `ns` и семья, иначе через обычный журнал показов.
   */
  internal fun showOnce(dedupe: ShownJournal, note: JSONObject, actions: List<String>,
               now: Long, post: () -> Boolean): Shown.Outcome = run {
    val id = note.optString("id")
    val at = note.optLong("at")
    val ns = note.optString("ns")
    // An ns of "u1:h7" gives user "u1"; an ns without a colon gives "", which routes to plain
    // once.
    val userId = ns.substringBefore(":", "")
    val hh = note.optString("hh")
    // The action journal is used only when actions, a user and a household are all present.
    if (actions.isNotEmpty() && userId.isNotEmpty() && hh.isNotEmpty())
      dedupe.onceActions(id, at, userId, hh, actions, now, post)
    else
      dedupe.once(id, at, now, post)
  }

  /** Действия из поля `actions` записи; не строки уходят в разбор как null. */
  fun actionsOf(note: JSONObject): List<String> {
    val list = note.optJSONArray("actions") ?: return emptyList()
    // Non-string array elements become null entries, and ShownActions.parse decides what remains.
    return ShownActions.parse((0 until list.length()).map { list.opt(it) as? String })
  }

  /** Факт срабатывания для [ModePolicy]. */
  private fun firedFact(context: Context, note: JSONObject, source: String,
                        now: Long, firedElapsed: Long): ModePolicy.Fired {
    val planned = note.optLong("at")
    val mode = note.optString("mode", MODE_EXACT)
    // Defaults to false here, unlike the fired log entry in fire, which defaults exact to true.
    val planExact = note.optBoolean("exact", false)
    val exactNow = canExact(context)
    val armedWall = note.optLong("armedWall", 0L)
    val armedElapsed = note.optLong("armedElapsed", 0L)
    return ModePolicy.Fired(
      source, planned, now, mode, planExact, exactNow,
      armedWall, armedElapsed, firedElapsed, sincePreviousFire(context, firedElapsed)
    )
  }

  /** Собрать и показать уведомление из записи расписания. */
  private fun post(context: Context, note: JSONObject, now: Long): Boolean {
    val id = note.optString("id")
    val title = note.optString("title", "Напоминание")
    val body = note.optString("body", "")
    val target = note.optJSONObject("target")?.toString() ?: "{}"
    // An empty household and the value "test" are both passed on as null; any other value passes
    // through.
    val hh = note.optString("hh").ifEmpty { null }?.let { if (it == "test") null else it }
    return Notifier.post(context, Notifier.Note(
      id,
      id,
      Channels.REMINDERS,
      title,
      body,
      target,
      hh,
      note.optLong("epoch", 0L),
      now
    ))
  }

  /** Удалить из журнала записи, подходящие под [match]. */
  fun dropJournal(context: Context, match: (JSONObject) -> Boolean) {
    // Runs without JsonList.LOCK, unlike the list mutators above.
    journal(context).update { list -> list.removeAll(match) }
  }

  /**
   * Поднять расписание из pending: заблокированное снять, просроченное догнать
   * через [fire], остальное взвести заново.
   */
  fun rescheduleAll(context: Context, reason: String): Unit = synchronized(JsonList.LOCK) {
    if (!DirectBootStorage.admission(context).alarms) {
      // Without alarm admission nothing is re-armed; NativeSession.finishCleanup runs only once
      // the user is unlocked.
      if (DirectBootStorage.isUserUnlocked(context)) NativeSession.finishCleanup(context)
      return
    }
    val now = System.currentTimeMillis()
    // При app_start уже взведённый будильник не считается ни потерянным, ни просроченным.
    val isAppStart = reason == "app_start"
    var rearmed = 0
    var lostCount = 0
    val toFire = ArrayList<String>()
    val mode = mode(context)
    val all = pending(context).all().toMutableList()
    // The loop walks a copy, so blocked records can be removed from all while iterating.
    val kept = all.toList()
    for (note in kept) {
      val id = note.optString("id")
      if (PlanStore.blocked(context, note)) {
        disarm(context, id)
        all.remove(note)
        continue
      }
      val was = isArmed(context, id)
      if (note.optLong("at") <= now) {
        // Overdue records are caught up for any other reason, or at app_start when their alarm is
        // missing.
        if (!isAppStart || !was) toFire.add(id)
      } else {
        // A future record that is not armed at app_start is counted as lost and then armed again.
        if (isAppStart && !was) lostCount++
        if (note.has("ns")) note.put("mode", mode)
        // rearmed counts only successful arms, and at app_start only those that were missing.
        if (armSafely(context, note) && (!isAppStart || !was)) rearmed++
      }
    }
    // Pending is saved before the catch-up calls, because fire removes each record from pending
    // and a later save would bring them back.
    pending(context).save(all)
    for (id in toFire) {
      fire(context, id, "catchup:$reason")
    }
    // At app_start the restore entry is written only if something was lost or caught up; every
    // other reason always logs one.
    if (!isAppStart || lostCount > 0 || toFire.isNotEmpty()) {
      val data = JSONObject()
        .put("type", "restore").put("reason", reason).put("at", now)
        .put("rearmed", rearmed).put("lost", lostCount).put("catchUp", toFire.size)
      log(context, "restored", data)
    }
  }
}
