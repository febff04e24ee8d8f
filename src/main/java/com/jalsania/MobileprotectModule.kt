/*
 * Bridges a native protection library to React Native JavaScript. At construction it looks up the
 * xml resource named mobileprotect and passes it, with the Application, to ProtectionManager; if
 * the resource is absent it logs and skips setup. The enable methods register callbacks that
 * forward each code string to JavaScript as a TerminationEvents or ObservabilityEvents device
 * event. The module is its own coroutine scope on the main dispatcher, tied to one Job that is
 * cancelled when the host is destroyed or the module is invalidated.
 */
package com.jalsania

import android.app.Application
import android.content.Context
import android.util.Log
import app.guard.ProtectionManager
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.module.annotations.ReactModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

@ReactModule(name = MobileprotectModule.NAME)
class MobileprotectModule(private val reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext), CoroutineScope, LifecycleEventListener {

  private val job = Job()
  override val coroutineContext: CoroutineContext = Dispatchers.Main + job

  /**
   * Holds -1 until the lookup in init succeeds, and stays -1 when the resource is missing.
   */
  private var mobileProtectXmlConfigResId: Int = -1

  override fun getName(): String { return NAME }
  private val TAG: String = "MobileProtect"

  init {
    try {
      // Throws before initWithResId when the resource is missing, so in that case
      // ProtectionManager is never initialised.
      mobileProtectXmlConfigResId = getResourceFromContext(reactContext, "mobileprotect")
      ProtectionManager.initWithResId(
              reactContext.applicationContext as Application,
              mobileProtectXmlConfigResId
      )
    } catch (e: IllegalArgumentException) {
      Log.e(
              TAG,
              "mobileprotect.xml not found. MobileProtect won't initialize."
      )
    }
  }

  private fun getResourceFromContext(context: Context, resName: String): Int {
    // getIdentifier returns 0 when no xml resource with that name exists in the app's package.
    val resId = context.resources.getIdentifier(resName, "xml", context.packageName)
    if (resId == 0) {
      throw IllegalArgumentException(
              String.format(
                      "The 'R.string.%s' value it's not defined in your project's resources file.",
                      resName
              )
      )
    }
    return resId
  }

  @ReactMethod fun addListener(eventName: String) {
    // Keep: Required for RN built in Event Emitter Calls.
  }

  @ReactMethod fun removeListeners(count: Int) {
    // Keep: Required for RN built in Event Emitter Calls.
  }

  override fun onHostResume() {}

  override fun onHostPause() {}

  override fun onHostDestroy() {
    // Cancelling the shared Job cancels every coroutine started in this scope, and a cancelled Job
    // cannot be restarted.
    job.cancel()
  }

  override fun invalidate() {
    job.cancel()
    super.invalidate()
  }

  /**
   * The safe call skips the emit when getJSModule gives back no emitter.
   */
  private fun sendEvent(eventName: String, data: String) {
    // Used to send Events back over Native Bridge for TERMINATION and OBSERVATION codes.
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, data)
  }

  @ReactMethod
  fun enableTerminationCallback() {
    // Each code the callback receives is emitted unchanged as the event's data string.
    ProtectionManager.setTerminationCallback({ code -> sendEvent("TerminationEvents", code) })
  }

  @ReactMethod
  fun disableTerminationCallback() {
    // Stops calling the listener associated with the TERMINATION code.
    ProtectionManager.cancelChecks()
  }

  @ReactMethod
  fun enableObservabilityCallback() {
    ProtectionManager.setObservabilityCallback({ code -> sendEvent("ObservabilityEvents", code) })
  }

  @ReactMethod
  fun disableObservabilityCallback() {
    // Stops calling the listener associated with the OBSERVATION code.
    ProtectionManager.refreshChecks()
  }

  companion object {
    const val NAME = "MobileProtect"
  }
}
