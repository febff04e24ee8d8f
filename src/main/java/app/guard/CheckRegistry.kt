/*
 * Holds the observability callback and its repeat flag; anyone can read them, but only add and
 * setRepeat write them. repeat starts true, unlike on the termination channel, so by default every
 * event reaches the callback.
 */
package app.guard

import app.draroto.CheckState

/**
 * The observability channel: the callback that gets each reported event's hook id, and whether it
 * gets every one (repeat) or only the first.
 */
object CheckRegistry {
    @Volatile
    var callback: (status: Any, reason: Any) -> Unit = CheckState.current()
        private set

    @Volatile
    var repeat: Boolean = true
        private set

    fun add(callback: (status: Any, reason: Any) -> Unit) {
        this.callback = callback
    }

    fun setRepeat(repeat: Boolean) {
        this.repeat = repeat
    }
}
