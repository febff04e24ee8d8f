/*
 * While locked, every override returns before the ScrollView behavior runs, so neither touches nor
 * scrollTo calls move the content. Only lock and unlock change that state.
 */
package app.scrolllock

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

/** A scroll view that can be locked: while locked it takes no touch and no scroll. */
class ScrollLockView(context: Context) : ScrollView(context) {
    var isLocked = false
        private set

    fun lock() {
        isLocked = true
    }

    fun unlock() {
        isLocked = false
    }

    /**
     * Not intercepting while locked still lets child views receive touches.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !isLocked && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = !isLocked && super.onTouchEvent(ev)

    override fun scrollTo(x: Int, y: Int) {
        if (!isLocked) super.scrollTo(x, y)
    }
}
