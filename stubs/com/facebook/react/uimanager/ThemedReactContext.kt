// Stand-in for React Native's ThemedReactContext: the context that views are created with. Its
// module lookups and registrations go to the ReactApplicationContext it wraps, so both share one
// set of modules.
package com.facebook.react.uimanager

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

open class ThemedReactContext(
    val reactApplicationContext: ReactApplicationContext,
    base: Context
) : ReactContext(base) {
    override fun <T : Any> registerNativeModule(cls: Class<T>, module: T) =
        reactApplicationContext.registerNativeModule(cls, module)

    override fun <T : Any> registerJSModule(cls: Class<T>, module: T) =
        reactApplicationContext.registerJSModule(cls, module)

    override fun <T : Any> getNativeModule(cls: Class<T>): T? = reactApplicationContext.getNativeModule(cls)

    override fun <T : Any> getJSModule(cls: Class<T>): T? = reactApplicationContext.getJSModule(cls)
}
