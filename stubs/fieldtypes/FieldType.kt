// Stand-in for Expo modules' field-type enum (here fieldtypes.FieldType): only the value used here.
package fieldtypes

enum class FieldType {
    STRING
}
