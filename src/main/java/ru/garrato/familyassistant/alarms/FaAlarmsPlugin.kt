/*
 * Exposes native reminder scheduling and the per-household plan store to the JavaScript layer as a
 * Capacitor plugin. On load it prepares notification channels and routes Alarms events to JS
 * listeners. It then re-arms stored reminders and checks calibration on a background thread. Plain
 * reminder calls validate arguments and delegate to Alarms. Most plan calls go through
 * withNamespace, which holds JsonList.LOCK, compares the caller's userId and generation with the
 * current NativeSession lease, and only then runs the PlanStore or PlanReports operation.
 * noteGrant, planHouseholds and planForget repeat that check inline, and planPurge does no check.
 */
package ru.garrato.familyassistant.alarms

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject
import ru.garrato.familyassistant.notify.Channels
import ru.garrato.familyassistant.push.NativeSession
import ru.garrato.familyassistant.util.JsonList

/**
 * Мост напоминаний к JS-слою: `schedule`, `cancel`, `list`, журнал сработок,
 * `capabilities`, режимы и вызовы плана семьи. События Alarms уходят
 * слушателям JS.
 */
@CapacitorPlugin(name = "FaAlarms")
class FaAlarmsPlugin : Plugin() {

    override fun load() {
        Channels.ensure(context)
        // Each Alarms event payload is a JSONObject and is converted to a JSObject before being
        // sent to the JS side under the same event name.
        Alarms.listener = { event, data -> notifyListeners(event, JSObject.fromJSONObject(data)) }
        // После старта приложения в фоне заново раскладываем напоминания
        // и проверяем калибровку.
        Thread {
            // Runs off the main thread; both calls receive the "app_start" tag as their reason
            // argument.
            Alarms.rescheduleAll(context, "app_start")
            Calibration.ensure(context, "app_start")
        }.start()
    }

    override fun handleOnDestroy() {
        // Clearing the listener stops Alarms from pushing events into this plugin instance; load
        // installs it again.
        Alarms.listener = null
    }

    @PluginMethod
    fun schedule(call: PluginCall) {
        val id = call.getString("id")
        // at принимается только числом; иначе тот же отказ, что и без id.
        val atMs = (call.data.opt("at") as? Number)?.toLong()
        // A missing or blank id and a non-numeric at give the same rejection, so a string such as
        // "123" for at fails just like an absent one.
        if (id.isNullOrBlank() || atMs == null) {
            call.reject("Нужны id и at")
            return
        }
        // Defaults to "exact"; unlike setMode, "auto" is not accepted here.
        val mode = call.getString("mode", Alarms.MODE_EXACT)
        if (mode != Alarms.MODE_EXACT && mode != Alarms.MODE_ALARM_CLOCK) {
            call.reject("Неизвестный режим: $mode")
            return
        }
        // Only these fields reach Alarms. title falls back to a default text, body falls back to
        // empty, and expiresAt is added only when it is a number, so a string value is silently
        // dropped.
        val args = JSONObject()
            .put("id", id)
            .put("at", atMs)
            .put("title", call.getString("title", "Напоминание"))
            .put("body", call.getString("body", ""))
            .put("mode", mode)
        (call.data.opt("expiresAt") as? Number)?.let { args.put("expiresAt", it.toLong()) }
        // Any IllegalStateException from Alarms.schedule is reported with the limit message; other
        // exception types are not caught here.
        try {
            val result = Alarms.schedule(context, args)
            call.resolve(JSObject.fromJSONObject(result))
        } catch (e: IllegalStateException) {
            // Система отказала в постановке ещё одного напоминания.
            call.reject("Система не даёт поставить больше напоминаний")
        }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        val id = call.getString("id")
        if (id.isNullOrBlank()) {
            call.reject("Нужен id")
            return
        }
        // removed carries whatever Alarms.cancel returns for this id.
        call.resolve(JSObject().put("removed", Alarms.cancel(context, id)))
    }

    @PluginMethod
    fun list(call: PluginCall) {
        val items = JSONArray()
        // armed is looked up per record by its id; a record without id is checked with an empty
        // string from optString.
        for (item in Alarms.pending(context).all()) {
            // armed — запись сейчас поставлена в системе.
            items.put(item.put("armed", Alarms.isArmed(context, item.optString("id"))))
        }
        call.resolve(JSObject().put("items", items))
    }

    /** Журнал сработок. */
    @PluginMethod
    fun journal(call: PluginCall) {
        call.resolve(JSObject().put("items", Alarms.journal(context).toJsonArray()))
    }

    @PluginMethod
    fun clearJournal(call: PluginCall) {
        Alarms.journal(context).clear()
        call.resolve()
    }

    @PluginMethod
    fun capabilities(call: PluginCall) {
        // native is always true, while exact reflects the current Alarms.canExact answer.
        call.resolve(
            JSObject()
                .put("exact", Alarms.canExact(context))
                .put("native", true)
        )
    }

    /** Для диагностики: активный режим, ручной режим, статус калибровки. */
    @PluginMethod
    fun mode(call: PluginCall) {
        call.resolve(
            JSObject()
                .put("mode", Alarms.mode(context))
                .put("manual", Alarms.manualMode(context))
                .put("calibration", Calibration.status(context))
        )
    }

    /** Выбор из UI: "exact" или "alarmClock" либо "auto" (снять ручной режим). */
    @PluginMethod
    fun setMode(call: PluginCall) {
        val mode = call.getString("mode")
        // A missing mode is rejected too, and the message then shows null.
        if (mode == null || (mode != "auto" && mode != Alarms.MODE_EXACT && mode != Alarms.MODE_ALARM_CLOCK)) {
            call.reject("Неизвестный режим: $mode")
            return
        }
        // "auto" drops the manual choice. The response reports the mode Alarms now considers
        // active, which need not match the requested value.
        if (mode == "auto") {
            Alarms.resetAuto(context)
        } else {
            Alarms.setManualMode(context, mode)
        }
        call.resolve(JSObject().put("mode", Alarms.mode(context)))
    }

    // Вызовы плана требуют пару (userId, householdId) и совпадения
    // пользователя и поколения с текущей сессией.

    private fun withNamespace(
        call: PluginCall, block: (userId: String, householdId: String) -> JSObject?,
    ) {
        // Only blank or missing userId and householdId are rejected before the lock. The
        // generation check compares the call's string with the lease, so an absent generation
        // counts as stale unless the lease generation is also null.
        val userId = call.getString("userId")
        val householdId = call.getString("householdId")
        if (userId.isNullOrBlank() || householdId.isNullOrBlank()) {
            call.reject("Нужны userId и householdId")
            return
        }
        try {
            // The lease check and the block run under one JsonList.LOCK section. Code
            // synchronizing on that lock cannot run between the check and the store operation.
            synchronized(JsonList.LOCK) {
                val lease = NativeSession.current(context)
                if (lease == null || lease.identity.userId != userId
                    || lease.identity.generation != call.getString("generation")
                ) {
                    // Caught by the IllegalStateException branch below, so JS gets the rejection
                    // text "stale_session".
                    throw IllegalStateException("stale_session")
                }
                val result = block(userId, householdId)
                // Blocks that return null resolve with an empty object.
                call.resolve(result ?: JSObject())
            }
        } catch (e: AlarmLimitException) {
            // code позволяет отличить отказ по лимиту без разбора текста.
            call.reject(e.message ?: "Система не даёт поставить больше напоминаний", "limit")
        } catch (e: IllegalStateException) {
            // error() inside the blocks throws IllegalStateException, so validation messages such
            // as the missing epoch text reach JS through this branch.
            call.reject(e.message ?: "Система не даёт поставить больше напоминаний")
        }
    }

    /** Записи плана для пары (userId, householdId). */
    @PluginMethod
    fun planEntries(call: PluginCall) = withNamespace(call) { userId, householdId ->
        JSObject().put("items", PlanStore.entries(context, userId, householdId))
    }

    /** Подтверждение плана: epoch обязателен, alarms — список записей. */
    @PluginMethod
    fun planConfirm(call: PluginCall) = withNamespace(call) { userId, householdId ->
        val epoch = (call.data.opt("epoch") as? Number)?.toLong()
            ?: error("Нужен epoch плана")
        // A missing alarms array is confirmed as an empty list rather than rejected.
        val entries = call.getArray("alarms") ?: JSONArray()
        PlanStore.confirm(context, userId, householdId, entries, epoch)
        null
    }

    /** Ставит одно напоминание плана; нужны id и at. */
    @PluginMethod
    fun planSchedule(call: PluginCall) = withNamespace(call) { userId, householdId ->
        val alarm = call.getObject("alarm")
        // An absent id reads as "" through optString. at is only checked for presence, not for
        // being a number as in schedule.
        if (alarm == null || alarm.optString("id").isEmpty() || !alarm.has("at")) {
            error("Нужны id и at")
        }
        // Parsing the text form hands PlanStore a plain JSONObject built from the call's alarm
        // object.
        PlanStore.schedule(context, userId, householdId, JSONObject(alarm.toString()))
        null
    }

    /** Снимает запись плана по id. */
    @PluginMethod
    fun planCancel(call: PluginCall) = withNamespace(call) { userId, householdId ->
        PlanStore.cancel(context, userId, householdId, call.getString("id") ?: "")
        null
    }

    /** Показанные действия начиная с since (по умолчанию 0). */
    @PluginMethod
    fun shownActions(call: PluginCall) = withNamespace(call) { userId, householdId ->
        JSObject().put(
            "items",
            PlanStore.shownActions(context, userId, householdId, (call.data.opt("since") as? Number)?.toLong() ?: 0L),
        )
    }

    /** Снимок состояния плана на устройстве. */
    @PluginMethod
    fun planState(call: PluginCall) = withNamespace(call) { userId, householdId ->
        JSObject.fromJSONObject(PlanStore.state(context, userId, householdId))
    }

    /** Приём делегированного плана: applied и durable — итог PlanStore. */
    @PluginMethod
    fun planAcceptDelegated(call: PluginCall) = withNamespace(call) { userId, householdId ->
        val plan = call.getObject("plan") ?: error("Нужен план")
        // acceptDelegated returns a two-part result that is split into the applied and durable
        // flags.
        val (applied, durable) = PlanStore.acceptDelegated(context, userId, householdId, plan)
        JSObject().put("applied", applied).put("durable", durable)
    }

    /** Отзыв по ревизии из control; durable — итог PlanStore. */
    @PluginMethod
    fun planCancelRevision(call: PluginCall) = withNamespace(call) { userId, householdId ->
        val control = call.getObject("control") ?: error("Нужен control")
        JSObject().put("durable", PlanStore.cancelRevision(context, userId, householdId, control))
    }

    /** Отзыв по источникам из control; durable — итог PlanStore. */
    @PluginMethod
    fun planCancelSources(call: PluginCall) = withNamespace(call) { userId, householdId ->
        val control = call.getObject("control") ?: error("Нужен control")
        JSObject().put("durable", PlanStore.cancelSources(context, userId, householdId, control))
    }

    /** Снятие ограничения с учётом pullStartedAt; lifted — итог PlanStore. */
    @PluginMethod
    fun planAllow(call: PluginCall) = withNamespace(call) { userId, householdId ->
        JSObject().put(
            "lifted",
            PlanStore.allow(context, userId, householdId, (call.data.opt("pullStartedAt") as? Number)?.toLong() ?: 0L),
        )
    }

    /** Семьи пользователя текущей сессии для отчёта. */
    @PluginMethod
    fun planHouseholds(call: PluginCall) = synchronized(JsonList.LOCK) {
        // No householdId is needed, so withNamespace is not used. A missing userId simply fails
        // the comparison and is rejected as stale. The households are then read for the lease's
        // own userId.
        val lease = NativeSession.current(context)
        if (lease == null || lease.identity.userId != call.getString("userId")
            || lease.identity.generation != call.getString("generation")
        ) {
            call.reject("stale_session")
        } else {
            call.resolve(JSObject().put("items", PlanReports.households(context, lease.identity.userId)))
        }
    }

    /** Следующее поколение отчёта для epoch и floor. */
    @PluginMethod
    fun planReportGeneration(call: PluginCall) = withNamespace(call) { userId, householdId ->
        val epoch = (call.data.opt("epoch") as? Number)?.toLong() ?: error("Нужен epoch плана")
        // floor defaults to 0 when absent or not a number, while a missing epoch rejects through
        // error().
        JSObject().put(
            "reportGeneration",
            PlanReports.next(context, userId, householdId, epoch, (call.data.opt("floor") as? Number)?.toLong() ?: 0L),
        )
    }

    /** Отмечает grant семьи с epoch под текущей сессией. */
    @PluginMethod
    fun noteGrant(call: PluginCall) {
        val householdId = call.getString("householdId")
        val epoch = (call.data.opt("epoch") as? Number)?.toLong()
        // Arguments are checked before taking the lock. userId is not required on its own, since a
        // null userId fails the session comparison.
        if (householdId.isNullOrBlank() || epoch == null) {
            call.reject("Нужны householdId и epoch")
            return
        }
        synchronized(JsonList.LOCK) {
            val lease = NativeSession.current(context)
            if (lease == null || lease.identity.userId != call.getString("userId")
                || lease.identity.generation != call.getString("generation")
            ) {
                call.reject("stale_session")
                // Leaves only the synchronized block; the method ends right after it without
                // resolving.
                return@synchronized
            }
            PlanStore.noteGrant(context, householdId, epoch)
            call.resolve()
        }
    }

    /**
     * Забывает план пользователя, если пользователь и поколение совпадают
     * с текущей сессией; иначе просто завершается успешно.
     */
    @PluginMethod
    fun planForget(call: PluginCall) {
        val userId = call.getString("userId")
        if (userId.isNullOrBlank()) {
            call.reject("Нужен userId")
            return
        }
        try {
            synchronized(JsonList.LOCK) {
                val lease = NativeSession.current(context)
                // A session mismatch is not an error. The call still resolves and PlanStore.forget
                // is skipped, and householdId may be passed as null.
                val ok = lease != null && lease.identity.userId == userId
                    && lease.identity.generation == call.getString("generation")
                if (ok) {
                    PlanStore.forget(context, userId, call.getString("householdId"))
                }
                call.resolve()
            }
        } catch (e: IllegalStateException) {
            // Only IllegalStateException is turned into a rejection; when its message is null a
            // fixed text is used.
            call.reject(e.message ?: "Запрет не записан")
        }
    }

    /** Полная очистка плана на устройстве. */
    @PluginMethod
    fun planPurge(call: PluginCall) {
        // No session check and no JsonList.LOCK is taken here; failures surface as
        // IllegalStateException and become rejections.
        try {
            PlanStore.purge(context)
            call.resolve()
        } catch (e: IllegalStateException) {
            call.reject(e.message ?: "Очистка не записана")
        }
    }
}
