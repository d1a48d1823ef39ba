/*
 * Checks TdtGpsModule.getBestLocation against Robolectric's location shadows. Each test makes a
 * request, feeds fixes or sets last known locations, moves the main looper's clock and reads what
 * RecordingPromise kept. Together the tests fix when a request ends: early on an accurate second
 * sample, otherwise at a timeout held between 5 and 35 s. They also fix which fixes count as
 * samples and how the best one is picked and reported. @Before grants fine location and enables
 * both providers, so each test only undoes what it needs.
 */
package com.cymedor.mobile

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TdtGpsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
  private val mainLooper = shadowOf(Looper.getMainLooper())
  private val gps = loadModule("TdtGps") as TdtGpsModule
  private val promise = RecordingPromise()
  private val answers = promise.answers

  @Before
  fun grantAndEnable() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
  }

  /**
   * A null accuracy leaves the fix without one, and ageMs backdates only its wall-clock time, not
   * its elapsed-realtime stamp.
   */
  private fun fix(provider: String?, accuracy: Float?, ageMs: Long = 0) =
    Location(provider).apply {
      latitude = 45.76
      longitude = 4.83
      accuracy?.let { this.accuracy = it }
      time = System.currentTimeMillis() - ageMs
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

  /** The listeners take at most one fix a second, so a second passes before each. */
  private fun feed(location: Location) {
    mainLooper.idleFor(1, TimeUnit.SECONDS)
    locationManager.simulateLocation(location)
    mainLooper.idle()
  }

  private fun idleMs(ms: Long) = mainLooper.idleFor(ms, TimeUnit.MILLISECONDS)

  @Test
  fun resolvesTheMostAccurateFixOnceAnAccurateSecondSampleArrives() {
    gps.getBestLocation(10_000.0, promise)
    feed(fix(LocationManager.NETWORK_PROVIDER, 60f))
    // A single 60 m network fix is not enough for an early answer.
    assertEquals(0, answers.size)
    val best = fix(LocationManager.GPS_PROVIDER, 12f)
    feed(best)
    val time = best.time.toDouble()
    // The answer carries the winning fix's own time as a double and counts both fixes.
    assertEquals(listOf(mapOf("lat" to 45.76, "lng" to 4.83, "accuracy" to 12.0, "timestamp" to time, "provider" to "gps", "sampleCount" to 2)), answers)
    // Once it has answered, the module has removed its location listeners.
    assertEquals(0, locationManager.getLocationUpdateListeners().size)
    // The timeout passing later gives no second answer.
    idleMs(10_000)
    assertEquals(1, answers.size)
  }

  @Test
  fun rejectsWithoutPermissionProviderOrSample() {
    // Permission is checked before providers, so the first two answers are permission_denied, then
    // gps_disabled.
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    gps.getBestLocation(10_000.0, promise)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    gps.getBestLocation(10_000.0, promise)
    assertEquals(listOf("permission_denied", "gps_disabled"), answers)

    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    // A 2,000 ms timeout is raised: with no fix there is nothing at 4,999 ms and gps_unavailable
    // at 5,000 ms.
    gps.getBestLocation(2_000.0, promise)
    idleMs(4_999)
    assertEquals(2, answers.size)
    idleMs(1)
    assertEquals("gps_unavailable", answers.last())
  }

  @Test
  fun oneSampleWaitsForTheTimeoutClampedTo35Seconds() {
    gps.getBestLocation(60_000.0, promise)
    feed(fix(LocationManager.GPS_PROVIDER, 5f))
    // feed already spent 1,000 ms, so 34,999 ms pass without an answer, and the next millisecond
    // reaches the 35,000 ms that the 60,000 ms request is clamped to.
    idleMs(33_999)
    assertEquals(0, answers.size)
    idleMs(1)
    assertEquals(1, (answers.single() as Map<*, *>)["sampleCount"])
  }

  @Test
  fun samplesAreFreshFixesAndTheEarlierWinsATie() {
    // Fixes 31 s old, whether last known or fed, are left out, while this 10 s old fix without
    // accuracy counts. Together with the two 40 m fixes that makes three samples.
    locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, null, 10_000))
    locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1f, 31_000))
    gps.getBestLocation(5_000.0, promise)
    feed(fix(LocationManager.GPS_PROVIDER, 1f, 31_000))
    feed(fix(LocationManager.NETWORK_PROVIDER, 40f))
    feed(fix(LocationManager.GPS_PROVIDER, 40f))
    idleMs(2_000)
    val answer = answers.single() as Map<*, *>
    // The two 40 m fixes tie, and the network one, fed first, wins.
    assertEquals(listOf("network", 40.0, 3), listOf(answer["provider"], answer["accuracy"], answer["sampleCount"]))
  }

  @Test
  fun aFixWithoutAccuracyOrProviderIsReportedAs9999AndAndroid() {
    // This fix is the only sample, so the answer comes at the 5,000 ms timeout with provider
    // "android" and accuracy 9999.
    locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(null, null))
    gps.getBestLocation(5_000.0, promise)
    idleMs(5_000)
    val answer = answers.single() as Map<*, *>
    assertEquals(listOf("android", 9_999.0), listOf(answer["provider"], answer["accuracy"]))
  }
}
