package com.swmansion.rnscreens

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.NativeViewHierarchyOptimizer
import com.facebook.react.uimanager.o_2

class ScreenShadowNode(reactContext: ReactContext) : o_2() {
    private var reactContext: ReactContext

    init {
        this.reactContext = reactContext;
    }

    override fun Y(nativeViewHierarchyOptimizer: NativeViewHierarchyOptimizer) {
        super.Y(nativeViewHierarchyOptimizer)
        // The block runs later on the UI thread, after the queued view operations, so the view can
        // be resolved there. Nothing happens if UIManagerModule is absent.
        reactContext.getNativeModule(UIManagerModule::class.java)?.addUIBlock { nativeViewHierarchyManager ->
            val view = nativeViewHierarchyManager.resolveView(L());
            if (view is l_2) {
                view.r()
            }
        }

    }

}
