/*
 * Converts string arguments from JavaScript into java.net.URL, declaring MalformedURLException on
 * both conversion paths.
 */
package app.urltypes

import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.CppType
import expo.modules.kotlin.jni.ExpectedType
import expo.modules.kotlin.types.DynamicAwareTypeConverters
import java.net.MalformedURLException
import java.net.URL

class UrlArgumentType(isOptional: Boolean) : DynamicAwareTypeConverters<URL>(isOptional) {
  override fun getCppRequiredTypes(): ExpectedType = ExpectedType(CppType.STRING)
  override fun isTrivial(): Boolean = false

  @Throws(MalformedURLException::class)
  override fun convertFromAny(value: Any): URL {
    return URL(value as String)
  }

  @Throws(MalformedURLException::class)
  override fun convertFromDynamic(value: Dynamic): URL {
    return URL(value.asString())
  }
}
