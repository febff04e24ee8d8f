// Stand-in for React Native's shadow node base class (here named o_2): the node's react tag and its
// on-before-layout hook.
package com.facebook.react.uimanager

open class o_2 {
    private var reactTag: Int = 0

    /** On-before-layout hook, called by the host before the node is laid out; does nothing here. */
    open fun Y(nativeViewHierarchyOptimizer: NativeViewHierarchyOptimizer) {}

    /** The node's react tag. */
    fun L(): Int = reactTag

    fun setReactTag(tag: Int) {
        reactTag = tag
    }
}
