// Stand-in for React Native's NativeViewHierarchyOptimizer: passed to shadow-node layout hooks; no
// member of it is used here.
package com.facebook.react.uimanager

open class NativeViewHierarchyOptimizer
