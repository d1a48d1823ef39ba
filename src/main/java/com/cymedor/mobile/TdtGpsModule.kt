/*
 * Gives React Native a one-shot position fix built from samples of the enabled GPS and network
 * providers, and settles a promise with the most precise one. getBestLocation checks the
 * permission and the providers, then seeds the samples with recent last-known fixes. It then
 * registers listeners on the main looper. Both the listeners and a timeout lead to resolveBest,
 * which removes every listener and settles the promise once. The shared closure state (samples,
 * resolved, listeners) is only touched on the main thread.
 */
package com.cymedor.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class TdtGpsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "TdtGps"

  @ReactMethod
  fun getBestLocation(timeoutMs: Double, promise: Promise) {
    if (
      ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("permission_denied", "Autorisation GPS precise refusee")
      return
    }

    val locationManager =
      reactContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = buildList {
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
    }
    if (providers.isEmpty()) {
      promise.reject("gps_disabled", "Services GPS Android desactives")
      return
    }

    // Listener callbacks and the timeout all run on this main-thread handler, so the mutable
    // locals below need no locking.
    val handler = Handler(Looper.getMainLooper())
    val samples = mutableListOf<Location>()
    var resolved = false
    val listeners = mutableListOf<LocationListener>()

    fun resolveBest() {
      // The flag makes sure the promise is settled once. The timeout still fires after an early
      // resolve and then simply returns here.
      if (resolved) return
      resolved = true
      listeners.forEach {
        try {
          locationManager.removeUpdates(it)
        } catch (_: Exception) {
        }
      }
      // Samples from both providers compete on accuracy alone. With no sample collected, the
      // promise rejects.
      val location = bestLocation(samples)
      if (location == null) {
        promise.reject("gps_unavailable", "Position GPS introuvable")
      } else {
        promise.resolve(toMap(location, samples.size))
      }
    }

    // Les dernières positions connues de moins de 30 s comptent comme échantillons.
    providers.forEach { provider ->
      try {
        val last = locationManager.getLastKnownLocation(provider)
        if (last != null && System.currentTimeMillis() - last.time <= 30_000) {
          samples+=last
        }
      } catch (_: SecurityException) {
      }
    }

    providers.forEach { provider ->
      val listener =
        object : LocationListener {
          override fun onLocationChanged(location: Location) {
            if (resolved) return
            if (System.currentTimeMillis() - location.time <= 30_000) {
              samples += location
              val best = bestLocation(samples)
              // An early finish needs a best sample of 25 m or better plus at least two samples.
              // For example, fixes at 40 m then 18 m resolve on the second. Posting moves listener
              // removal out of this callback.
              if (best?.hasAccuracy() == true && best.accuracy <= 25f && samples.size>=2) {
                handler.post { resolveBest() }
              }
            }
          }

          override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
      listeners += listener
      try {
        locationManager.requestLocationUpdates(provider, 1_000L, 0f, listener, Looper.getMainLooper())
      } catch (_: SecurityException) {
      } catch (_: IllegalArgumentException) {
      }
    }

    // Example: 2000 becomes 5000 and 60000 becomes 35000; any fraction of a millisecond is
    // truncated.
    val safeTimeout = timeoutMs.toLong().coerceIn(5_000L, 35_000L)
    handler.postDelayed({ resolveBest() }, safeTimeout)
  }

  companion object {
    private fun bestLocation(samples: List<Location>): Location? =
      samples.minWithOrNull { first, second ->
        val firstAccuracy=if(first.hasAccuracy()) first.accuracy else 99999f
        val secondAccuracy=if(second.hasAccuracy()) second.accuracy else 99999f
        firstAccuracy.compareTo(secondAccuracy)
      }
    private fun toMap(location: Location, sampleCount: Int):WritableMap =
      Arguments.createMap().apply {
        putDouble("lat", location.latitude)
        putDouble("lng", location.longitude)
        // The JS side receives 9999 when the chosen fix reports no accuracy.
        putDouble("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else 9_999.0)
        putDouble("timestamp", location.time.toDouble())
        putString("provider", location.provider ?: "android")
        putInt("sampleCount", sampleCount)
      }
  }
}
