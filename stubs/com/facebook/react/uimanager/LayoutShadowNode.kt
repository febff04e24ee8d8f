// Stand-in for React Native's LayoutShadowNode, the shadow node base class: the node's react tag
// and its on-before-layout hook.
package com.facebook.react.uimanager

open class LayoutShadowNode {
    /** The node's react tag. */
    var reactTag: Int = 0

    /** On-before-layout hook, called by the host before the node is laid out; does nothing here. */
    open fun onBeforeLayout(nativeViewHierarchyOptimizer: NativeViewHierarchyOptimizer) {}
}
