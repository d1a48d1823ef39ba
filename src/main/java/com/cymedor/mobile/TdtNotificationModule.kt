/*
 * Bridges the notification helper to React Native under the name TdtNotifications, resolving each
 * promise with the helper's boolean result; none of these methods reject.
 */
package com.cymedor.mobile

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class TdtNotificationModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  override fun getName() = "TdtNotifications"

  @ReactMethod
  fun showClockNotification(
    title: String,
    body: String,
    ongoing: Boolean,
    promise: Promise,
  ) {
    promise.resolve(
      TdtNotificationHelper.show(context,title,body,ongoing),
    )
  }

  @ReactMethod
  fun scheduleClockReminder(title: String,body:String,delayMs: Double,promise: Promise) {
    promise.resolve(
      TdtNotificationHelper.scheduleReminder(
        context,
        title,
        body,
        delayMs.toLong(),
      ),
    )
  }

  @ReactMethod
  fun clearClockNotifications(promise: Promise) {
    promise.resolve(TdtNotificationHelper.clear(context))
  }
}
