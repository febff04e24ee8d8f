/*
 * Converts string arguments from JavaScript into android.net.Uri, from both plain values and React
 * Native Dynamic values.
 */
package app.urltypes

import android.net.Uri
import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.CppType
import expo.modules.kotlin.jni.ExpectedType
import expo.modules.kotlin.types.DynamicAwareTypeConverters

class AndroidUriArgumentType(isOptional: Boolean) : DynamicAwareTypeConverters<Uri>(isOptional) {
  override fun getCppRequiredTypes(): ExpectedType = ExpectedType(CppType.STRING)
  override fun isTrivial(): Boolean = false

  override fun convertFromAny(value: Any): Uri {
    // A non-String value fails the cast with ClassCastException.
    return Uri.parse(value as String)
  }

  override fun convertFromDynamic(value: Dynamic): Uri {
    return Uri.parse(value.asString())
  }
}
