// Stand-in for React Native's bridge (com.facebook.react.bridge), which runs only inside a React
// Native host on a device: just the members that this project calls, under React Native's names.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/** The application's context as React Native hands it to its modules. */
open class ReactApplicationContext(context: Context) : ContextWrapper(context)

/** A module that the host finds by its name. */
interface NativeModule {
  fun getName(): String
}

/**
 * This stub drops the context it is given. React Native's class keeps it and returns it from
 * getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** Marks a method that JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** How a module answers a JavaScript call; the host implements it. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)
}

/** A map sent back to JavaScript; the host reads it back with toHashMap. */
interface WritableMap {
  fun putDouble(key: String, value: Double)

  fun putInt(key: String, value: Int)

  fun putString(key: String, value: String?)

  fun toHashMap(): HashMap<String, Any?>
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap =
    object : WritableMap {
      private val values = HashMap<String, Any?>()

      override fun putDouble(key: String, value: Double) {
        values[key] = value
      }

      override fun putInt(key: String, value: Int) {
        values[key] = value
      }

      override fun putString(key: String, value: String?) {
        values[key] = value
      }

      override fun toHashMap() = HashMap(values)
    }
}
