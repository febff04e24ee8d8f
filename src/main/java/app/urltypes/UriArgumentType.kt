/*
 * Converts string arguments from JavaScript into java.net.URI, from plain values and Dynamic
 * values alike.
 */
package app.urltypes

import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.CppType
import expo.modules.kotlin.jni.ExpectedType
import expo.modules.kotlin.types.DynamicAwareTypeConverters
import java.net.URI

class UriArgumentType(isOptional: Boolean) : DynamicAwareTypeConverters<URI>(isOptional) {
  override fun getCppRequiredTypes(): ExpectedType = ExpectedType(CppType.STRING)
  /**
   * Always false, whatever isOptional is.
   */
  override fun isTrivial(): Boolean = false

  override fun convertFromAny(value: Any): URI {
    // URI.create throws IllegalArgumentException for text breaking URI syntax, such as a string
    // containing an unescaped space.
    return URI.create(value as String)
  }

  override fun convertFromDynamic(value: Dynamic): URI {
    return URI.create(value.asString())
  }
}
