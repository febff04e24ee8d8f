/*
 * Keeps the termination callback and its repeat flag, which track(checkId, blocked) hands to Guard
 * on the TERMINATION channel. It also keeps one Registry of the last resumed tracked activity. The
 * fields are volatile, so a callback or list set on one thread is seen by readers on other
 * threads.
 */
package app.draroto

import android.app.Activity
import app.guard.Guard
import java.lang.ref.WeakReference

/**
 * The termination channel: a check that blocks hands its id to the termination callback. It also
 * keeps the tracked activities and the last one of them that was resumed.
 */
object ActivityTracker {
    @Volatile
    private var callback: (status: Any, reason: Any) -> Unit = CheckState.current()

    /**
     * False by default, so Guard marks the callback spent after its first call and later blocking
     * checks no longer reach it.
     */
    @Volatile
    private var repeat = false

    private val registry = Registry()

    fun add(callback: (status: Any, reason: Any) -> Unit) {
        this.callback = callback
    }

    fun setRepeat(repeat: Boolean) {
        this.repeat = repeat
    }

    /** Reaches the termination callback only when the check blocked. */
    fun track(checkId: String, blocked: Boolean) {
        if (blocked) Guard.runHook(checkId, callback, repeat, Guard.TERMINATION)
    }

    /** Sets the activities tracked by class name; an empty list tracks every activity. */
    fun track(trackedActivities: List<String>) {
        registry.trackedActivities = trackedActivities
    }

    fun registry(): Registry = registry

    class Registry {
        @Volatile
        internal var trackedActivities: List<String> = emptyList()

        @Volatile
        private var resumed: WeakReference<Activity>? = null

        fun setResumedActivity(activity: WeakReference<Activity>) {
            // A reference that was already cleared returns here, so a collected activity never
            // replaces the stored one.
            val name = activity.get()?.javaClass?.name ?: return
            if (trackedActivities.isEmpty() || name in trackedActivities) resumed = activity
        }

        fun resumedActivity(): Activity? = resumed?.get()
    }
}
