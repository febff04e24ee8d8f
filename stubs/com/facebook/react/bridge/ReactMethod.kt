// Stand-in for React Native's ReactMethod annotation: marks a native-module method callable from JS.
package com.facebook.react.bridge

/**
 * No isBlockingSynchronousMethod argument here, unlike React Native's ReactMethod.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
