/*
 * Report helpers over PlanStore's fa_plan file: the user's open households (spaces and scheduled
 * plan entries, without the test household) and a persisted report generation per user and household.
 */
package ru.garrato.familyassistant.alarms

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ru.garrato.familyassistant.util.JsonList

object PlanReports {
    private const val REPORTS = "reports"

    /** Дома пользователя: незакрытые пространства и дома его записей плана; без тестового дома. */
    fun households(context: Context, userId: String): JSONArray = synchronized(JsonList.LOCK) {
        val spaces = PlanStore.read(context, PlanStore.SPACES)
        val closed = HashSet<String>()
        val ids = LinkedHashSet<String>()
        spaces.keys().asSequence().mapNotNull { spaces.optJSONObject(it) }
            .filter { it.optString("userId") == userId }
            .forEach {
                val hh = it.optString("householdId")
                if (PlanStore.closed(it)) closed.add(hh) else ids.add(hh)
            }
        Alarms.pending(context).all()
            .filter { it.optString("ns").substringBefore(":", "") == userId }
            .forEach { ids.add(it.optString("hh")) }
        JSONArray(ids.filter { it.isNotEmpty() && it != PlanStore.TEST_HOUSEHOLD && it !in closed })
    }

    /**
     * Следующее поколение отчёта: выше выданного для этой эпохи и выше floor. Новая эпоха
     * начинает счёт заново, старая продолжает общий счётчик.
     */
    fun next(context: Context, userId: String, householdId: String, epoch: Long, floor: Long): Long =
        synchronized(JsonList.LOCK) {
            val reports = PlanStore.read(context, REPORTS)
            val key = "$userId:$householdId"
            val stored = reports.optJSONObject(key)
            val storedEpoch = stored?.optLong("epoch") ?: Long.MIN_VALUE
            val base = if (stored == null || epoch > storedEpoch) 0L else stored.optLong("generation")
            val generation = maxOf(base, floor) + 1
            reports.put(key, JSONObject().put("epoch", maxOf(storedEpoch, epoch)).put("generation", generation))
            check(PlanStore.prefs(context).edit().putString(REPORTS, reports.toString()).commit()) {
                "report_generation_write_failed"
            }
            generation
        }
}
