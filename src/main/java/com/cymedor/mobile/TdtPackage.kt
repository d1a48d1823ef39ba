package com.cymedor.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the native modules "TdtGps" and "TdtNotifications" with the React Native host.
 */
class TdtPackage : ReactPackage {
  /**
   * The order here does not matter, because the host finds each module by its getName().
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(TdtGpsModule(reactContext), TdtNotificationModule(reactContext))
}
