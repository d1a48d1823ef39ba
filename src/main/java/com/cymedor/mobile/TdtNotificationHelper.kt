/*
 * Posts, schedules and clears the app's clock notifications on one channel, plus a reminder
 * delivered later through an alarm and TdtReminderReceiver. show and scheduleReminder first check
 * canPost and return false when notifications are not allowed. show makes sure the channel exists
 * before building. Scheduling and cancelling the reminder both rebuild the same broadcast
 * PendingIntent. The clock and reminder notifications use separate ids, so they can coexist and be
 * cleared together.
 */
package com.cymedor.mobile

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

private const val CLOCK_CHANNEL_ID = "tdt_clock"
private const val CLOCK_NOTIFICATION_ID = 4201
private const val REMINDER_NOTIFICATION_ID = 4202

object TdtNotificationHelper {
  /**
   * Below Android 13, posting needs no runtime permission, so only newer versions check
   * POST_NOTIFICATIONS.
   */
  fun canPost(context: Context): Boolean =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
    else
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

  /**
   * The id defaults to the clock notification, so repeated calls update a single notification
   * instead of stacking new ones.
   */
  fun show(context: Context, title: String, body: String, ongoing: Boolean, notificationId: Int=CLOCK_NOTIFICATION_ID):Boolean {
    if (!canPost(context)) return false
    ensureChannel(context)
    val notification = builder(context, title, body, ongoing).build()
    val manager =
      context.getSystemService(NotificationManager::class.java)
    manager.notify(notificationId, notification)
    return true
  }

  fun scheduleReminder(
    context: Context,
    title: String,
    body: String,
    delayMs: Long,
  ): Boolean {
    if (!canPost(context)) return false
    val alarmManager =
      context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pendingIntent = reminderPendingIntent(context,title,body)
    // The delay is floored at one minute, so 10_000 ms fires about 60 s from now. RTC_WAKEUP wakes
    // the device at that wall-clock time, and set does not promise exact delivery.
    alarmManager.set(
      AlarmManager.RTC_WAKEUP,
      System.currentTimeMillis() + delayMs.coerceAtLeast(60_000L),
      pendingIntent,
    )
    return true
  }

  fun clear(context:Context):Boolean {
    val manager=context.getSystemService(NotificationManager::class.java)
    manager.cancel(CLOCK_NOTIFICATION_ID)
    manager.cancel(REMINDER_NOTIFICATION_ID)
    cancelReminder(context)
    return true
  }

  /**
   * Ongoing notifications cannot be swiped away or auto-dismissed on tap, and they get high
   * priority. The priority only matters below Android 8, where channels do not exist.
   */
  @Suppress("DEPRECATION")
  private fun builder(context: Context, title: String, body: String, ongoing: Boolean): Notification.Builder =
    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CLOCK_CHANNEL_ID)
    else Notification.Builder(context))
      .setSmallIcon(R.drawable.ic_stat_tdt)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setContentIntent(openAppPendingIntent(context))
      .setOngoing(ongoing)
      .setAutoCancel(!ongoing)
      .setShowWhen(true)
      .setColor(0xFF1F5D45.toInt())
      .setPriority(if (ongoing) Notification.PRIORITY_HIGH else Notification.PRIORITY_DEFAULT)

  private fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java)
    // An existing channel is left as it is, so a changed name or importance here does not reach
    // devices that already created the channel.
    if (manager.getNotificationChannel(CLOCK_CHANNEL_ID) != null) return
    val channel =
      NotificationChannel(
        CLOCK_CHANNEL_ID,
        "Pointage TDT",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Pointage en cours, pause et rappel de fin de journée."
        setShowBadge(true)
      }
    manager.createNotificationChannel(channel)
  }

  private fun openAppPendingIntent(context: Context):PendingIntent {
    val intent =
      context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: Intent(context, MainActivity::class.java)
    // These flags reuse a running instance of the activity, clearing anything above it, instead of
    // stacking a new copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    return PendingIntent.getActivity(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /**
   * The fixed request code plus FLAG_UPDATE_CURRENT means each schedule overwrites the extras of
   * one PendingIntent. An alarm set with it replaces any earlier reminder.
   */
  private fun reminderPendingIntent(context: Context, title:String, body:String): PendingIntent {
    val intent =
      Intent(context, TdtReminderReceiver::class.java).apply {
        putExtra("title",title)
        putExtra("body",body)
      }
    return PendingIntent.getBroadcast(
      context,
      REMINDER_NOTIFICATION_ID,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun cancelReminder(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // PendingIntent matching ignores extras, so this intent without extras finds the scheduled
    // one. FLAG_NO_CREATE returns null when no reminder exists.
    val pendingIntent =
      PendingIntent.getBroadcast(
        context,
        REMINDER_NOTIFICATION_ID,
        Intent(context,TdtReminderReceiver::class.java),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
      )
    if (pendingIntent != null) {
      alarmManager.cancel(pendingIntent)
      pendingIntent.cancel()
    }
  }
}

/**
 * Fired by the reminder alarm: posts its title and body as the reminder notification.
 */
class TdtReminderReceiver : BroadcastReceiver() {
  /**
   * Missing extras become empty strings. If the permission was revoked in the meantime, show
   * returns false and nothing appears.
   */
  override fun onReceive(context: Context, intent: Intent) {
    TdtNotificationHelper.show(
      context,
      intent.getStringExtra("title").orEmpty(),
      intent.getStringExtra("body").orEmpty(),
      false,
      REMINDER_NOTIFICATION_ID,
    )
  }
}
