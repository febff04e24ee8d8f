// Stand-in for React Native's ReactModule annotation: the name a native-module class registers under.
package com.facebook.react.module.annotations

/**
 * Only the name here; React Native's ReactModule also carries flags such as needsEagerInit and
 * canOverrideExistingModule.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ReactModule(val name: String)
