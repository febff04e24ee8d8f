// Stand-in for React Native's LifecycleEventListener: host activity resume/pause/destroy callbacks.
package com.facebook.react.bridge

interface LifecycleEventListener {
    fun onHostResume()
    fun onHostPause()
    fun onHostDestroy()
}
