/*
 * Serves the alarm SharedPreferences from device-protected storage, so they can be read before the
 * first unlock, and migrates each file from credential storage once the user has unlocked. The
 * last known session admission is kept in a separate device-protected file, fa_direct_boot, next
 * to a per-file migration flag. prefs, prepare, saveAdmission and admission synchronize on
 * JsonList.LOCK, the lock Calibration also uses; Kotlin's synchronized is reentrant, so prepare
 * can call prefs and admission while holding it.
 */
package ru.garrato.familyassistant.alarms

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager
import android.util.Log
import ru.garrato.familyassistant.push.NativeSession
import ru.garrato.familyassistant.push.SessionAdmission
import ru.garrato.familyassistant.util.JsonList

object DirectBootStorage {
    private const val TAG = "FaDirectBoot"
    private const val PREFS = "fa_direct_boot"
    private const val ADMISSION = "admission"

    /**
     * A missing UserManager counts as locked.
     */
    fun isUserUnlocked(context: Context): Boolean = context.getSystemService(UserManager::class.java)?.isUserUnlocked == true

    private fun deviceContext(context: Context): Context = context.createDeviceProtectedStorageContext()

    private fun state(context: Context): SharedPreferences = deviceContext(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun moveLegacyPrefs(
        target: Context,
        source: Context,
        name: String,
    ) = target.moveSharedPreferencesFrom(source.applicationContext, name)

    /** Только alarm-prefs из списка; после разблокировки они переносятся в device-protected хранилище. */
    fun prefs(
        context: Context,
        name: String,
    ): SharedPreferences = synchronized(JsonList.LOCK) {
        // Any other name throws IllegalArgumentException.
        require(name in DirectBootRules.preferences) { "not_alarm_preferences" }
        val device = deviceContext(context)
        val state = state(context)
        val unlocked = isUserUnlocked(context)
        // The per-name boolean in fa_direct_boot records a finished move, so the move runs at most
        // once per file once it succeeds.
        val migrated =
            DirectBootRules.migrate(
                unlocked,
                state.getBoolean(name, false),
                { moveLegacyPrefs(device, context, name) },
                { state.edit().putBoolean(name, true).commit() },
            )
        val storage = device.getSharedPreferences(name, Context.MODE_PRIVATE)
        // If migration failed after unlock and the device copy is empty, the old
        // credential-storage file is returned so existing data stays readable; a non-empty device
        // copy is still used.
        if (!migrated && unlocked) {
            Log.w(TAG, "alarm_preferences_migration_failed: $name")
            if (storage.all.isEmpty()) {
                return@synchronized context.applicationContext
                    .getSharedPreferences(name, Context.MODE_PRIVATE)
            }
        }
        storage
    }

    /** Переносит все alarm-prefs, затем возвращает admission. */
    fun prepare(context: Context): SessionAdmission = synchronized(JsonList.LOCK) {
        DirectBootRules.preferences.forEach { prefs(context, it) }
        admission(context)
    }

    fun saveAdmission(
        context: Context,
        admission: SessionAdmission,
    ) = synchronized(JsonList.LOCK) {
        val state = state(context)
        // An unchanged value skips the write.
        if (state.getString(ADMISSION, null) == admission.name) return@synchronized
        // A failed commit throws IllegalStateException with this message.
        check(state.edit().putString(ADMISSION, admission.name).commit()) {
            "alarm_admission_write_failed"
        }
    }

    /** До разблокировки опирается на сохранённое значение; после неё читает сессию и сохраняет результат. */
    fun admission(context: Context): SessionAdmission = synchronized(JsonList.LOCK) {
        // An unknown stored name becomes null, which gives CLOSED while the device is locked.
        val saved = state(context).getString(ADMISSION, null)
            ?.let { value -> SessionAdmission.entries.firstOrNull { it.name == value } }
        val unlocked = isUserUnlocked(context)
        val value = DirectBootRules.admission(unlocked, saved) {
            NativeSession.admission(context)
        }
        // Only persisted after unlock; while locked, the stored value is returned unchanged.
        if (unlocked) saveAdmission(context, value)
        value
    }
}
