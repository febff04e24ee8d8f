/*
 * Watches every activity in the host application once install is called: after a one-second delay
 * it scans each newly created activity, applies or reports the secure-window flag and audits it.
 * On Android 15 and later it also registers a screen-recording callback when an activity starts
 * and removes it when the activity stops. The registered callbacks are the only shared state, kept
 * in a map from weak activity references to consumers. Each resumed activity is also recorded with
 * ActivityTracker.
 */
package app.bradelio

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import config.MPConfig
import app.draroto.ActivityTracker
import app.threat.ThreatEvent
import app.threat.ThreatType
import java.lang.ref.WeakReference
import java.util.function.Consumer

internal object ScreenProtector {
  // Screen recording callbacks registered for each started activity
  private val recordingCallbacks = mutableMapOf<WeakReference<Activity>, Consumer<Int>>()

  /**
   * Returns the live mutable map itself, so callers see and can change the registered callbacks.
   */
  fun getRecordingCallbacks() = recordingCallbacks

  fun install(
    hostApplication: Application,
    mpConfig: MPConfig
  ) {
    registerCallbacks(hostApplication, mpConfig)
  }

  private fun registerCallbacks(application: Application, mpConfig: MPConfig) {
    application.registerActivityLifecycleCallbacks(ActivityCallbacks(mpConfig))
  }

  internal class ActivityCallbacks(private val mpConfig: MPConfig) : Application.ActivityLifecycleCallbacks {
    private fun applyToActivity(activity: Activity, mpConfig: MPConfig) {
      ActivityScanner.scan(activity, mpConfig)
      SecureFlagHelper.applyScreenSecurity(activity, mpConfig)
      ActivityAuditor.audit(activity, mpConfig)
    }

    private fun onScreenRecordingChanged(
      weakActivity: WeakReference<Activity>,
      mpConfig: MPConfig,
      value: Int?
    ) {
      // Only a still-alive activity whose recording state is visible is classified; any other
      // notification is dropped.
      val activity = weakActivity.get()
      if (
        activity == null ||
        value == null ||
        value != WindowManager.SCREEN_RECORDING_STATE_VISIBLE
      ) {
        return
      }

      // With FLAG_SECURE set and protection enabled in config the result is BlockedByMp, set but
      // not enabled gives BlockedByOs, and flag cleared gives AppScreenRecorded.
      val state =
        if ((activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) > 0) {
          if (mpConfig.isScreenProtectionEnabled(activity)) {
            ThreatType.AppScreenRecording.AppScreenRecordingBlockedByMp
          } else {
            ThreatType.AppScreenRecording.AppScreenRecordingBlockedByOs
          }
        } else {
          ThreatType.AppScreenRecording.AppScreenRecorded
        }

      ThreatEvent.report(state, activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      // The no-argument Handler posts to the calling thread's looper, so the scan, flag and audit
      // steps run 1000 ms after creation.
      Handler().postDelayed({ applyToActivity(activity, mpConfig) }, 1000)
    }

    override fun onActivityStarted(activity: Activity) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        try {
          val weakActivity = WeakReference(activity)
          val consumer =
            Consumer<Int> { value -> onScreenRecordingChanged(weakActivity, mpConfig, value) }
          // The registration call returns the current recording state, so passing it straight to
          // the consumer reports a recording already in progress at start.
          consumer.accept(
            activity.windowManager.addScreenRecordingCallback(activity.mainExecutor, consumer)
          )
          // Stored so that onActivityStopped can find and unregister this same consumer.
          recordingCallbacks[weakActivity] = consumer
        } catch (e: Throwable) {
          // failures while registering the callback are ignored
        }
      }
    }

    override fun onActivityResumed(activity: Activity) {
      // Each resume replaces the tracked activity with a fresh weak reference.
      ActivityTracker.registry().setResumedActivity(WeakReference(activity))
    }

    override fun onActivityStopped(activity: Activity) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        // A new WeakReference is made at each start, so the entry is found by comparing referents
        // rather than by map key lookup.
        recordingCallbacks.keys
          .find { it.get() == activity }
          ?.let {
            recordingCallbacks[it]?.let { callback ->
              activity.windowManager.removeScreenRecordingCallback(callback)
            }
            recordingCallbacks.remove(it)
          }
          ?: return
      }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
  }
}
