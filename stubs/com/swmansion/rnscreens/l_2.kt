// Stand-in for react-native-screens' screen container view (here named l_2): only r(), which
// performs the container's pending updates.
package com.swmansion.rnscreens

import android.content.Context
import android.widget.FrameLayout

open class l_2(context: Context) : FrameLayout(context) {
    /** How many times r() has performed the updates. */
    var updatesPerformed: Int = 0
        private set

    /** Performs the pending updates: counts them and asks for a new layout pass. */
    fun r() {
        updatesPerformed++
        requestLayout()
    }
}
