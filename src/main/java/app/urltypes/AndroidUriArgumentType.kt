package app.urltypes

import android.net.Uri
import argtypes.ArgumentType
import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.ExpectedType
import fieldtypes.FieldType

class AndroidUriArgumentType(isNullable: Boolean) : ArgumentType(isNullable) {
  override val expectedType: ExpectedType
    get() = ExpectedType(FieldType.STRING)
  override val isOptional: Boolean
    get() = false

  override fun convert(value: Any): Uri {
    // Uri.parse is lenient and does not throw on malformed input, unlike the URI and URL
    // conversions.
    return Uri.parse(value as String)
  }

  override fun convertDynamic(value: Dynamic): Uri {
    return Uri.parse(value.asString())
  }
}
