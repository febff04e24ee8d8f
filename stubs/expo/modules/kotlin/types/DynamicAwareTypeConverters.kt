// Stand-in for Expo modules' DynamicAwareTypeConverters, the base of the type converters that
// turn a JS argument into a Kotlin value.
package expo.modules.kotlin.types

import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.ExpectedType

/**
 * Unlike Expo's class, nothing here picks between the two convert methods.
 */
abstract class DynamicAwareTypeConverters<T : Any>(val isOptional: Boolean) {
    /** Converts a JS value given as a Dynamic. */
    abstract fun convertFromDynamic(value: Dynamic): T

    /** Converts an already unwrapped JS value. */
    abstract fun convertFromAny(value: Any): T

    /** The JS type the converter accepts. */
    abstract fun getCppRequiredTypes(): ExpectedType

    /** Whether the value passes through without conversion. */
    open fun isTrivial(): Boolean = true
}
