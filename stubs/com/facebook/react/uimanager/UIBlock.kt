// Stand-in for React Native's UIBlock: work queued to run on the UI thread with the view hierarchy.
package com.facebook.react.uimanager

fun interface UIBlock {
    fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager)
}
