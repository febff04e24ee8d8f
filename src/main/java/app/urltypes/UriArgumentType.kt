package app.urltypes

import argtypes.ArgumentType
import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.ExpectedType
import fieldtypes.FieldType
import java.net.URI

class UriArgumentType(isNullable: Boolean) : ArgumentType(isNullable) {
  override val expectedType: ExpectedType
    get() = ExpectedType(FieldType.STRING)
  /**
   * Always false, whatever isNullable is.
   */
  override val isOptional: Boolean
    get() = false

  override fun convert(value: Any): URI {
    // A non-String value throws ClassCastException, and invalid URI syntax throws
    // IllegalArgumentException.
    return URI.create(value as String)
  }

  override fun convertDynamic(value: Dynamic): URI {
    return URI.create(value.asString())
  }
}
