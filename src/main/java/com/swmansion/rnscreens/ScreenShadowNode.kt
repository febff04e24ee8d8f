/*
 * Ties screen layout to its native container: before each layout pass it queues a UI block that
 * resolves this node's view and, if that view is a ScreenContainer, calls performUpdates on it.
 */
package com.swmansion.rnscreens

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.NativeViewHierarchyOptimizer
import com.facebook.react.uimanager.LayoutShadowNode

class ScreenShadowNode(private var reactContext: ReactContext) : LayoutShadowNode() {

    override fun onBeforeLayout(nativeViewHierarchyOptimizer: NativeViewHierarchyOptimizer) {
        super.onBeforeLayout(nativeViewHierarchyOptimizer)
        reactContext.getNativeModule(UIManagerModule::class.java)?.addUIBlock { nativeViewHierarchyManager ->
            val view = nativeViewHierarchyManager.resolveView(reactTag)
            if (view is ScreenContainer) {
                view.performUpdates()
            }
        }

    }

}
