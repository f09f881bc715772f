/*
 * Maps each handled broadcast action to a short reason string and ignores any other action. It
 * then creates notification channels, prepares direct-boot storage, reschedules all alarms and
 * checks calibration, in that order and with the same reason. The push connection starts only when
 * the user is unlocked and the reason is boot, update or exact_granted, so time and timezone
 * changes never start it.
 */
package ru.garrato.familyassistant.alarms

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.garrato.familyassistant.notify.Channels
import ru.garrato.familyassistant.push.PushControl

/**
 * Пересоздаёт будильники после загрузки, обновления приложения, смены времени или часового
 * пояса и после выдачи доступа к точным будильникам.
 *
 * Может прийти и до первой разблокировки (LOCKED_BOOT_COMPLETED), поэтому сначала создаём
 * каналы и готовим DE-хранилище.
 */
class RescheduleReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val reason = when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
      QUICKBOOT, HTC_QUICKBOOT -> "boot"
      Intent.ACTION_MY_PACKAGE_REPLACED -> "update"
      AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> "exact_granted"
      Intent.ACTION_TIMEZONE_CHANGED -> "timezone"
      Intent.ACTION_TIME_CHANGED -> "time_set"
      else -> return
    }
    // Runs first, as the class comment requires, because this can arrive at locked boot.
    Channels.ensure(context)
    DirectBootStorage.prepare(context)
    Alarms.rescheduleAll(context, reason)
    Calibration.ensure(context, reason)
    // Push-поток поднимаем только после разблокировки пользователя и только после загрузки,
    // обновления или выдачи доступа к точным будильникам.
    if (DirectBootStorage.isUserUnlocked(context) &&
      (reason == "boot" || reason == "update" || reason == "exact_granted")) {
      PushControl.startIfEnabled(context, reason)
    }
  }

  private companion object {
    /**
     * Vendor quick-boot power-on actions are treated as a normal boot.
     */
    private const val QUICKBOOT = "android.intent.action.QUICKBOOT_POWERON"
    private const val HTC_QUICKBOOT = "com.htc.intent.action.QUICKBOOT_POWERON"
  }
}
