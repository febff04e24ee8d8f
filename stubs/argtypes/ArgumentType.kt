// Stand-in for Expo modules' argument-type converter base (here argtypes.ArgumentType): turns a JS
// argument into a Kotlin value.
package argtypes

import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.ExpectedType

abstract class ArgumentType(val isNullable: Boolean) {
    abstract val expectedType: ExpectedType
    abstract val isOptional: Boolean

    /** Converts an already unwrapped JS value. */
    abstract fun convert(value: Any): Any?

    /** Converts a JS value given as a Dynamic. */
    abstract fun convertDynamic(value: Dynamic): Any?
}
