/*
 * Handles the watchdog alarm by noting the wake through Alarms and then, when push is enabled,
 * asking PushControl to start with reason "watchdog". Before starting, it logs a "revived" entry
 * if PushControl reports the service is not running.
 */
package ru.garrato.familyassistant.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import ru.garrato.familyassistant.alarms.Alarms

/**
 * Receives the periodic watchdog alarm.
 *
 * Records the wake and, if push is enabled, starts the push service again,
 * logging a revival when it was not running.
 */
class PushWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Recorded before the enabled check, so every firing leaves a record.
        Alarms.noteWake(context)
        if (!PushControl.isEnabled(context)) return  // disabled; don't restart
        // Start is requested even when already running; only the log entry depends on this flag.
        if (!PushControl.running) {
            PushControl.log(context, JSONObject()
                .put("type", "revived")
                .put("at", System.currentTimeMillis())
                .put("reason", "watchdog"))
        }
        PushControl.start(context, "watchdog")
    }
}
