// Stand-in for React Native's ReactContext: only the members this project calls, plus a way for
// the host (or a test) to register the native and JS modules that the lookups return.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.ConcurrentHashMap

open class ReactContext(base: Context) : ContextWrapper(base) {
    private val nativeModules = ConcurrentHashMap<Class<*>, Any>()
    /**
     * An unregistered class gives null from getJSModule here; React Native returns a proxy for any
     * JS module interface.
     */
    private val jsModules = ConcurrentHashMap<Class<*>, Any>()

    /** Makes [module] the answer of getNativeModule(cls). */
    open fun <T : Any> registerNativeModule(cls: Class<T>, module: T) {
        nativeModules[cls] = module
    }

    /** Makes [module] the answer of getJSModule(cls): the JS side that native code calls into. */
    open fun <T : Any> registerJSModule(cls: Class<T>, module: T) {
        jsModules[cls] = module
    }

    /** The registered native module of that class, or null when none is registered. */
    open fun <T : Any> getNativeModule(cls: Class<T>): T? = nativeModules[cls]?.let { cls.cast(it) }

    /** The registered JS module of that class, or null when none is registered. */
    open fun <T : Any> getJSModule(cls: Class<T>): T? = jsModules[cls]?.let { cls.cast(it) }
}
