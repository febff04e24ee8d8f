// Stand-in for react-native-screens' ScreenContainer view: only performUpdates(), which performs
// the container's pending updates.
package com.swmansion.rnscreens

import android.content.Context
import android.widget.FrameLayout

open class ScreenContainer(context: Context) : FrameLayout(context) {
    /** How many times performUpdates() has performed the updates. */
    var updatesPerformed: Int = 0
        private set

    /** Performs the pending updates: counts them and asks for a new layout pass. */
    fun performUpdates() {
        // Only counts and requests layout here; react-native-screens also attaches and detaches
        // screen fragments.
        updatesPerformed++
        requestLayout()
    }
}
