/*
 * Posts a notification built from a Note and later cancels active notifications by the identifiers
 * stored in their extras. post records the note id, optional household id and epoch in extras.
 * dismissHousehold and dismiss scan the active notifications and cancel those that match with an
 * epoch at or below the given one, so newer notifications survive.
 */
package ru.garrato.familyassistant.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONException
import org.json.JSONObject
import ru.garrato.familyassistant.R

/**
 * Показ уведомлений и их погашение по данным в extras.
 */
object Notifier {

  /** Ключи extras, по которым уведомления потом находятся для погашения. */
  private const val EXTRA_HOUSEHOLD = "fa_hh"
  private const val EXTRA_EPOCH = "fa_epoch"
  private const val EXTRA_ID = "fa_id"

  /**
   * tag is both the system tag and the source of the int id, so notes with the same tag replace
   * each other, while id is what dismiss matches on.
   */
  class Note(
    val id: String,
    val tag: String,
    val channel: String,
    val title: String,
    val body: String,
    val target: String,
    /** null — уведомление без привязки к дому. */
    val householdId: String?,
    val epoch: Long,
    val whenAt: Long,
    val silent: Boolean = false,
  )

  /** Показывает уведомление; false — если постить нельзя или система отказала. */
  fun post(context: Context, note: Note): Boolean {
    Channels.ensure(context)
    if (!Channels.canPost(context, note.channel)) return false
    val id = Channels.notificationId(note.tag)
    val extras = Bundle().apply {
      putString(EXTRA_ID, note.id)
      // When the household id is absent the key is missing, so getString returns null and neither
      // dismiss variant can ever match this notification.
      note.householdId?.let { putString(EXTRA_HOUSEHOLD, it) }
      putLong(EXTRA_EPOCH, note.epoch)
    }
    val notification = NotificationCompat.Builder(context, note.channel)
      .setSmallIcon(R.drawable.ic_stat_notify)
      .setContentTitle(note.title)
      .setContentText(note.body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(note.body))
      .setCategory(
        if (note.channel == Channels.REMINDERS) NotificationCompat.CATEGORY_REMINDER else null,
      )
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setSilent(note.silent)
      .setAutoCancel(true)
      .setWhen(note.whenAt)
      .setShowWhen(true)
      .setContentIntent(Channels.openAppIntent(context, id, openTarget(note)))
      .addExtras(extras)
      .build()
    return try {
      NotificationManagerCompat.from(context).notify(note.tag, id, notification)
      true
    } catch (_: SecurityException) {
      false // нет разрешения на уведомления
    }
  }

  /** Куда ведёт тап: цель уведомления, для уведомлений дома — с добавленным householdId. */
  private fun openTarget(note: Note): String {
    val householdId = note.householdId ?: return note.target
    return try {
      // Example: target {"screen":"event"} with household h1 becomes
      // {"screen":"event","householdId":"h1"}; a target that is not a JSON object is passed on
      // unchanged.
      JSONObject(note.target).put("householdId", householdId).toString()
    } catch (_: JSONException) {
      note.target
    }
  }

  /** Гасит уведомления дома [householdId] с эпохой не новее [epoch]. */
  fun dismissHousehold(context: Context, householdId: String, epoch: Long) =
    dismissWhere(context) { extras ->
      extras.getString(EXTRA_HOUSEHOLD) == householdId &&
        extras.getLong(EXTRA_EPOCH) <= epoch
    }

  /** Гасит уведомления с id из [ids] того же дома и с эпохой не новее [epoch]. */
  fun dismiss(context: Context, ids: Set<String>, householdId: String, epoch: Long) =
    dismissWhere(context) { extras ->
      extras.getString(EXTRA_ID) in ids &&
        extras.getString(EXTRA_HOUSEHOLD) == householdId &&
        extras.getLong(EXTRA_EPOCH) <= epoch
    }

  private fun dismissWhere(context: Context, matches: (Bundle) -> Boolean) {
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    // activeNotifications lists only this app's own notifications, so only these can be cancelled.
    for (active in nm.activeNotifications) {
      // Cancelling by the same tag and id pair used in notify removes exactly that entry.
      if (matches(active.notification.extras)) nm.cancel(active.tag, active.id)
    }
  }
}
