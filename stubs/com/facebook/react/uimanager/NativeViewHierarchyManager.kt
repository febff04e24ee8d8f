// Stand-in for React Native's NativeViewHierarchyManager: the react tag -> native view map, which
// the host fills with addView.
package com.facebook.react.uimanager

import android.view.View

open class NativeViewHierarchyManager {
    /**
     * A missing tag makes resolveView throw IllegalArgumentException here; React Native throws
     * IllegalViewOperationException.
     */
    private val views = HashMap<Int, View>()

    fun addView(tag: Int, view: View) {
        views[tag] = view
    }

    fun removeView(tag: Int) {
        views.remove(tag)
    }

    /** The view with that tag; throws IllegalArgumentException when no view has it. */
    fun resolveView(tag: Int): View =
        views[tag] ?: throw IllegalArgumentException("No view found for react tag $tag")
}
