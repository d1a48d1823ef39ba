/*
 * Checks TdtNotificationModule against Robolectric's notification and alarm shadows, reading the
 * shown notifications, the pending alarms and the promise's answers after each call. The clock
 * notification is expected under id 4201 on channel tdt_clock. The reminder is expected under id
 * 4202 once its RTC_WAKEUP alarm fires. clearClockNotifications must remove both notifications and
 * any pending alarm. @Before grants POST_NOTIFICATIONS, and one test denies it to show that both
 * posting calls then resolve false and leave nothing behind.
 */
package com.cymedor.mobile

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TdtNotificationModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notificationManager = app.getSystemService(NotificationManager::class.java)!!
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val notifications = loadModule("TdtNotifications") as TdtNotificationModule
  private val promise = RecordingPromise()
  private val answers = promise.answers

  @Before
  fun grant() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  /** Each shown notification as its id, title and text. */
  private fun shown() =
    notificationManager.activeNotifications.map {
      listOf(it.id, it.notification.extras.getString(Notification.EXTRA_TITLE), it.notification.extras.getString(Notification.EXTRA_TEXT))
    }

  @Test
  fun showClockNotificationPostsAnOngoingNotificationOnTheClockChannel() {
    notifications.showClockNotification("Pointage", "Depuis 08:00", true, promise)
    assertEquals(listOf(true), answers)
    assertEquals(listOf(listOf(4201, "Pointage", "Depuis 08:00")), shown())
    val notification = notificationManager.activeNotifications.single().notification
    assertEquals("tdt_clock", notification.channelId)
    assertEquals(R.drawable.ic_stat_tdt, notification.smallIcon.resId)
    // Masking both flags shows that ongoing true sets FLAG_ONGOING_EVENT and leaves
    // FLAG_AUTO_CANCEL off, and the non-ongoing test checks the reverse.
    assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_AUTO_CANCEL))
  }

  @Test
  fun scheduleClockReminderSetsOneAlarmThatPostsTheReminderWhenItFires() {
    notifications.scheduleClockReminder("Ancien", "Rappel", 7_200_000.0, promise)
    // Taken between the two calls, so the trigger window below belongs to the second reminder.
    val before = System.currentTimeMillis()
    notifications.scheduleClockReminder("Fin de journee", "Pensez a pointer", 0.0, promise)
    assertEquals(listOf(true, true), answers)
    // Only one alarm remains, because the second call replaced the two-hour one.
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
    // A delay of 0 still puts the alarm 60 s out: its trigger lies between before + 60,000 and now
    // + 60,000 ms.
    assertEquals(true, alarm.triggerAtMs in before + 60_000..System.currentTimeMillis() + 60_000)
    alarms.fireAlarm(alarm)
    // The reminder is shown only after the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(listOf(4202, "Fin de journee", "Pensez a pointer")), shown())
  }

  @Test
  fun withoutThePermissionNothingIsPostedOrScheduled() {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    notifications.showClockNotification("Pointage", "Depuis 08:00", true, promise)
    notifications.scheduleClockReminder("Fin de journee", "Pensez a pointer", 0.0, promise)
    assertEquals(listOf(false, false), answers)
    assertEquals(0, shown().size + alarms.scheduledAlarms.size)
  }

  @Test
  fun clearClockNotificationsRemovesBothNotificationsAndThePendingReminder() {
    // The first reminder is fired and shown. A clock notification and a second reminder then leave
    // two notifications and one pending alarm for the clear to remove.
    notifications.scheduleClockReminder("Fin de journee", "Pensez a pointer", 0.0, promise)
    alarms.fireAlarm(alarms.peekNextScheduledAlarm())
    shadowOf(Looper.getMainLooper()).idle()
    notifications.showClockNotification("Pointage", "Depuis 08:00", true, promise)
    notifications.scheduleClockReminder("Fin de journee", "Pensez a pointer", 0.0, promise)
    assertEquals(2, shown().size)
    notifications.clearClockNotifications(promise)
    assertEquals(true, answers.last())
    assertEquals(0, shown().size + alarms.scheduledAlarms.size)
  }

  @Test
  fun aTapOnANotificationThatIsNotOngoingCancelsItAndStartsMainActivity() {
    notifications.showClockNotification("Pause", "Depuis 12:00", false, promise)
    val notification = notificationManager.activeNotifications.single().notification
    assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_AUTO_CANCEL))
    // Sending the content intent plays a tap, which must start MainActivity, and the started
    // activity is then set up and found not finishing.
    notification.contentIntent.send()
    val started = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component?.className)
    assertFalse(Robolectric.buildActivity(MainActivity::class.java, started).setup().get().isFinishing)
  }
}
