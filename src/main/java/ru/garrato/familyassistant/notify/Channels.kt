/*
 * Creates the three notification channels on Android O and later. It checks before posting whether
 * a channel can show notifications, builds the tap intent that opens the app, and turns string
 * keys into notification ids. Notifier goes through ensure, canPost, notificationId and
 * openAppIntent on each post, and RescheduleReceiver calls ensure on its broadcasts.
 */
package ru.garrato.familyassistant.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Каналы уведомлений, проверка, можно ли постить в канал, и intent открытия приложения.
 */
object Channels {

  const val EVENTS = "events"
  const val REMINDERS = "reminders"
  const val CONNECTION = "connection"
  /** Экстра intent'а открытия: куда перейти по тапу. */
  const val EXTRA_OPEN = "fa-open"

  /** Напоминания и сводки идут в канал напоминаний, остальное — в канал событий. */
  fun forKind(kind: String?): String =
    if (kind == "reminder" || kind == "summary") REMINDERS else EVENTS

  fun ensure(context: Context) {
    // Channels do not exist below API 26, so nothing is created there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(NotificationManager::class.java) ?: return

    val reminders = NotificationChannel(REMINDERS, "Напоминания", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Напоминания о событиях и делах — точно в срок"
      enableVibration(true)
    }
    val events = NotificationChannel(EVENTS, "События семьи", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Запросы, переносы, назначения и сообщения"
      enableVibration(true)
    }
    // Служебный канал постоянного уведомления: минимальная важность, без значка.
    val connection = NotificationChannel(CONNECTION, "Связь с сервером", NotificationManager.IMPORTANCE_MIN).apply {
      description = "Постоянная строка «Семейный ассистент на связи»: без звука и значка"
      setShowBadge(false)
    }
    // Creating a channel whose id already exists is allowed; the user's changes to it, such as
    // importance, are kept, so this can run before every post.
    nm.createNotificationChannels(listOf(reminders, events, connection))
  }

  /** Можно ли постить в канал: есть разрешение, уведомления и сам канал не выключены. */
  fun canPost(context: Context, channelId: String): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) return false
    val nc = NotificationManagerCompat.from(context)
    if (!nc.areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val ch = context.getSystemService(NotificationManager::class.java)?.getNotificationChannel(channelId)
      // A missing channel does not block posting; only a channel the user set to importance none
      // does.
      if (ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE) return false
    }
    return true
  }

  /** Intent открытия приложения с [target] в экстре; null, если launch-intent'а нет. */
  fun openAppIntent(context: Context, requestCode: Int, target: String? = null): PendingIntent? {
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
      ?: return null
    // NEW_TASK lets the activity start from a non-activity context; SINGLE_TOP reuses an instance
    // already on top, which then receives the intent through onNewIntent.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    target?.let { launch.putExtra(EXTRA_OPEN, it) }
    // requestCode is the notification id, so each notification gets its own PendingIntent; with a
    // shared code, UPDATE_CURRENT would overwrite the older one's target extra.
    return PendingIntent.getActivity(
      context,
      requestCode,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /** Неотрицательный int-id уведомления из строки. */
  fun notificationId(id: String): Int = id.hashCode() and 0x7fffffff
}
