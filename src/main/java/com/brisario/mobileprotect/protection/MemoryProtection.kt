/*
 * Runs native method a() on a coroutine after storing the host app, while initProtection wraps
 * native method b() in MEMORY_START and MEMORY_END reports that carry that app. Both calls turn a
 * missing native link into a RuntimeException and only log other errors.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.util.Log
import androidx.annotation.Keep
import app.guard.HookIds
import app.draroto.ActivityTracker
import app.draroto.CheckBase
import app.threat.EventType
import app.threat.ThreatEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal object MemoryProtection : CheckBase() {

    private var appContext: Application? = null

    override val tag: String = HookIds.MEMORY_PROTECTION

    // Has no Kotlin callers; @Keep keeps it from being removed.
    @Keep
    @JvmStatic
    private fun initProtection() {
        // Sent on every call, even when the check is disabled, so a start report may have no
        // matching end report. appContext is null if start hasn't run.
        ThreatEvent.report(EventType.MEMORY_START, this.appContext)
        if (isEnabled()) {
            Unit.apply {
                try {
                    b()
                } catch (x: UnsatisfiedLinkError) {
                    throw RuntimeException("MobileProtect isn't initialised, make sure to call MP.init()")
                } catch (x: Throwable) {
                    x.printStackTrace()
                    Log.e("MP_ANDROID", "Failed to call native function $this")
                }
            }
            // Still reached after b() fails with anything but UnsatisfiedLinkError, since a link
            // error skips this report and the tracking.
            ThreatEvent.report(EventType.MEMORY_END, this.appContext)

            ActivityTracker.track(tag, isEnabled())
        }
    }

    fun start(scope: CoroutineScope, hostApplication: Application): Job {
        // Assigned synchronously, before the coroutine is launched.
        appContext = hostApplication
        return scope.launch {
            Unit.apply {
                try {
                    a()
                } catch (x: UnsatisfiedLinkError) {
                    throw RuntimeException("MobileProtect isn't initialised, make sure to call MP.init()")
                } catch (x: Throwable) {
                    x.printStackTrace()
                    Log.e("MP_ANDROID", "Failed to call native function $this")
                }
            }
        }
    }

    private external fun a()

    private external fun b()
}
