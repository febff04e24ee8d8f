// Stand-in for React Native's DeviceEventManagerModule: only its nested RCTDeviceEventEmitter, the
// JS-side event emitter that a host or test registers with ReactContext.registerJSModule.
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
    /**
     * Not a JavaScriptModule here, unlike React Native's RCTDeviceEventEmitter.
     */
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
