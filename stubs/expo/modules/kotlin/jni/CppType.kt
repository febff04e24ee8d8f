// Stand-in for Expo modules' CppType enum: only the value used here.
package expo.modules.kotlin.jni

enum class CppType {
    STRING
}
