// Stand-in for Expo modules' ExpectedType: the JS type an argument converter accepts.
package expo.modules.kotlin.jni

data class ExpectedType(val cppType: CppType)
