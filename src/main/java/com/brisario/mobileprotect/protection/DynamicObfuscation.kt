/*
 * Starts a native protection routine on a coroutine, only on devices with 4 KB memory pages and
 * only when the configured rule for this check's tag is enabled.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.system.Os
import android.system.OsConstants
import android.util.Log
import app.guard.HookIds
import app.draroto.CheckBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object DynamicObfuscation : CheckBase() {

    private var appContext: Application? = null

    override val tag: String = HookIds.DYNAMIC_OBFUSCATION

    // Only on devices with 4 KB memory pages: stores the app and, if the rule is enabled,
    // calls into the native method.
    fun start(scope: CoroutineScope, appContext: Application, mpConfig: HookIds) = scope.launch {
        // sysconf gives the page size in bytes, so a 16 KB-page device returns 16384 and the
        // coroutine ends before the app is stored.
        val hasFourKbPages = Os.sysconf(OsConstants._SC_PAGE_SIZE) == 4096L
        if (!hasFourKbPages)
            return@launch
        setAppContext(appContext)
        val rule = mpConfig.rules[HookIds.DYNAMIC_OBFUSCATION]
        if (rule != null && rule.isEnabled()) {
            Unit.apply {
                try {
                    // Passes the inherited isEnabled() result, which is checked separately from
                    // rule.isEnabled() above.
                    a(isEnabled())
                } catch (x: UnsatisfiedLinkError) {
                    // A missing native link ends the coroutine with this exception, while other
                    // errors are only logged.
                    throw RuntimeException("MobileProtect isn't initialised, make sure to call MP.init()")
                } catch (x: Throwable) {
                    x.printStackTrace()
                    Log.e("MP_ANDROID", "Failed to call native function $this")
                }
            }
        }
    }


    private external fun a(shouldBlock: Boolean)

    private fun setAppContext(app: Application) {
        this.appContext = app
    }
}
