/*
 * Runs one scripted session against both modules and prints a log rather than making assertions.
 * Permissions are granted and both providers enabled, then a location request is answered by two
 * fed fixes, a clock notification and a one-hour reminder are posted, the reminder's alarm is
 * fired and everything is cleared. printSystem follows each notification call, so the output shows
 * the system's state after every step. The clear step comes last because it only has something to
 * remove once the earlier posts have run.
 */
package com.cymedor.mobile

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the React Native host's part: loads the modules through TdtPackage, calls each @ReactMethod as
 * JavaScript would and prints the answers and what the system then holds. `mvn -q test -Dtest=StartExample`
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  private val app = RuntimeEnvironment.getApplication()
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

  /**
   * Labels each answer with the call that got it, and prints a rejection's code and message
   * instead of failing the run.
   */
  private fun promise(call: String) =
    object : Promise {
      override fun resolve(value: Any?) = println("$call resolved ${(value as? WritableMap)?.toHashMap() ?: value}")

      override fun reject(code: String, message: String?) = println("$call rejected $code: $message")
    }

  private fun printSystem() {
    val shown = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
    val titles = shown.map { "${it.id} \"${it.notification.extras.getString(Notification.EXTRA_TITLE)}\"" }
    // Each alarm is shown as whole seconds from now, so one due 3,600,400 ms ahead prints as "in
    // 3600 s".
    val due = alarms.scheduledAlarms.map { "in ${Math.round((it.triggerAtMs - System.currentTimeMillis()) / 1000.0)} s" }
    println("  system holds: notifications $titles, alarms $due")
  }

  @Test
  fun start() {
    // Without these grants the modules answer with permission_denied or false, and no step below
    // would show anything.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    val gps = loadModule("TdtGps") as TdtGpsModule
    val notifications = loadModule("TdtNotifications") as TdtNotificationModule
    val mainLooper = shadowOf(Looper.getMainLooper())
    val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

    gps.getBestLocation(10_000.0, promise("TdtGps.getBestLocation(10000)"))
    // A 60 m network fix comes first, then a 12 m GPS fix, and TdtGpsModuleTest expects the second
    // fix to end the request with sampleCount 2.
    listOf(LocationManager.NETWORK_PROVIDER to 60f, LocationManager.GPS_PROVIDER to 12f).forEach { (provider, accuracy) ->
      mainLooper.idleFor(1, TimeUnit.SECONDS)
      println("  fix fed: $provider, accuracy $accuracy m")
      locationManager.simulateLocation(
        Location(provider).apply {
          latitude = 45.7640
          longitude = 4.8357
          this.accuracy = accuracy
          time = System.currentTimeMillis()
          elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
      )
      // Idling delivers this fix before the next one is fed.
      mainLooper.idle()
    }

    notifications.showClockNotification("Pointage en cours", "Depuis 08:00", true, promise("TdtNotifications.showClockNotification"))
    printSystem()
    // 3,600,000 ms is one hour.
    notifications.scheduleClockReminder("Fin de journee", "Pensez a pointer", 3_600_000.0, promise("TdtNotifications.scheduleClockReminder"))
    printSystem()
    println("the reminder alarm fires")
    alarms.fireAlarm(alarms.peekNextScheduledAlarm())
    // As in TdtNotificationModuleTest, the reminder appears only after the main looper is idled.
    mainLooper.idle()
    printSystem()
    notifications.clearClockNotifications(promise("TdtNotifications.clearClockNotifications"))
    printSystem()
  }
}
