// Stand-in for React Native's ReactContextBaseJavaModule: the base of a native module, holding
// its ReactApplicationContext.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
    /** Java reads it as getReactApplicationContext(). */
    val reactApplicationContext: ReactApplicationContext
) {
    /** The name JS knows the module by. */
    abstract fun getName(): String

    /** Called by the host when the module is torn down; nothing to release here. */
    open fun invalidate() {}
}
