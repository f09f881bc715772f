/*
 * Receives the broadcasts armed by Alarms (one per reminder id) and by Calibration (the probe).
 */
package ru.garrato.familyassistant.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Alarms.ACTION_FIRE -> {
                val id = intent.getStringExtra(Alarms.EXTRA_ID) ?: return
                Alarms.fire(context, id, "alarm")
            }
            Calibration.ACTION -> Calibration.fired(context)
        }
    }
}
