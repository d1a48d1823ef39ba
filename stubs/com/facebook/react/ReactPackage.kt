// Stand-in for React Native's ReactPackage: the host calls createNativeModules, then finds each
// module by its getName().
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
