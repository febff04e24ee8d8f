// Stand-in for Expo modules' ExpectedType: the JS type an argument converter accepts.
package expo.modules.kotlin.jni

import fieldtypes.FieldType

data class ExpectedType(val fieldType: FieldType)
