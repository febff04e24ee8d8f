/*
 * Watches the clipboard and, once it holds non-blank text, waits 500 ms and then either schedules
 * a clear after a configurable delay or reports a paste-without-expiration event, depending on
 * whether the clipboard hook rule is enabled. Control runs from the change listener through the
 * check timer to the clear timer. startMonitoring must be called first, since nothing else
 * registers the listener. Each timer step cancels and replaces its Timer under its own lock, so a
 * new copy restarts both countdowns.
 */
package app.ellenor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.util.Log
import app.guard.HookIds
import app.guard.HookRule
import app.threat.ThreatEvent
import app.threat.ThreatType
import java.util.Timer
import java.util.TimerTask

internal class ClipboardCleaner(val context: Context, mobileProtectConfig: HookIds) {

    /**
     * Null when the config has no clipboard rule, which makes protection count as disabled.
     */
    private val clipboardRule: HookRule? = mobileProtectConfig.rules[HookIds.CLIPBOARD]

    /**
     * Overwritten by startMonitoring; the default is one minute.
     */
    private var clearDelayMillis: Long = 60_000
    private var checkTimer = Timer()
    private var clearTimer = Timer()
    private val timerLock = Any()
    private val cleanLock = Any()


    private val clipboardManager: ClipboardManager by lazy {
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private val clipChangeListener = ClipboardManager.OnPrimaryClipChangedListener {
        onPrimaryClipChanged()
    }

    /**
     * The delay applies to clears scheduled after this call.
     */
    fun startMonitoring(clearDelayMillis: Long = 60_000) {
        this.clearDelayMillis = clearDelayMillis
        clipboardManager.addPrimaryClipChangedListener(clipChangeListener)
    }

    private fun clearClipboard() {
        // After some piece of code add something to the clipboard, MobileProtect triggers and clear clipboard
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboardManager.clearPrimaryClip()
            } else {
                // Before Android P there is no clearPrimaryClip, so the clip is replaced by an
                // empty-labelled item with null text, flagged sensitive through its description
                // extras.
                ClipData.newPlainText("", null).apply {
                    description.extras = PersistableBundle().apply {
                        putBoolean("android.content.extra.IS_SENSITIVE", true)
                    }
                }.let { clipboardManager.setPrimaryClip(it) }
            }
            ThreatEvent.report(
                ThreatType.MobileProtectAddedExpiration,
                context
            ) // report event every time the clipboard is cleared
        } catch (e: Throwable) {
            Log.e("MP_ANDROID", "Unable to clean the clipboard", e)
        }
    }

    /**
     * Cancelling the old timer drops any pending clear, so each new copy pushes the clear back by
     * the full delay.
     */
    private fun scheduleClear() = synchronized(cleanLock) {
        clearTimer.cancel()
        clearTimer = Timer()
        clearTimer.schedule(object : TimerTask() {
            override fun run() {
                clearClipboard()
            }
        }, clearDelayMillis)
    }

    private fun scheduleCheck() = synchronized(timerLock) {
        checkTimer.cancel()
        checkTimer = Timer()
        checkTimer.schedule(object : TimerTask() {
            override fun run() {
                if (isProtectionEnabled()) {
                    scheduleClear()
                } else {
                    ThreatEvent.report(
                        ThreatType.PasteWithoutExpiration,
                        context
                    )
                }
            }
        }, 500)
    }

    private fun isProtectionEnabled(): Boolean {
        return clipboardRule?.isEnabled == true
    }

    private fun onPrimaryClipChanged() {
        if (clipboardManager.hasClipboardText(context)) {
            scheduleCheck()
        }
    }
}
