package com.cymedor.mobile

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.robolectric.RuntimeEnvironment

/** Loads a module through TdtPackage and finds it by its name, as the React Native host does. */
fun loadModule(name: String) =
  TdtPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication())).single { it.getName() == name }

/** Keeps what a module answers: resolved values (maps as HashMap) and rejection codes, in order. */
class RecordingPromise : Promise {
  /**
   * Resolved values and rejection codes share one list in call order, so a test can compare whole
   * sequences.
   */
  val answers = mutableListOf<Any?>()

  override fun resolve(value: Any?) {
    // The map is copied into a HashMap so that tests can compare it with mapOf by content.
    answers += if (value is WritableMap) value.toHashMap() else value
  }

  override fun reject(code: String, message: String?) {
    answers += code
  }
}
