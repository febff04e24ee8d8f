package app.urltypes

import argtypes.ArgumentType
import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.ExpectedType
import fieldtypes.FieldType
import java.net.MalformedURLException
import java.net.URL

class UrlArgumentType(isNullable: Boolean) : ArgumentType(isNullable) {
  override val expectedType: ExpectedType
    get() = ExpectedType(FieldType.STRING)
  override val isOptional: Boolean
    get() = false

  @Throws(MalformedURLException::class)
  override fun convert(value: Any): URL {
    // Throws MalformedURLException when the string has no protocol or an unknown one, so a
    // relative path like "/a" fails.
    return URL(value as String)
  }

  @Throws(MalformedURLException::class)
  override fun convertDynamic(value: Dynamic): URL {
    return URL(value.asString())
  }
}
