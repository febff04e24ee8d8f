// Stand-in for the HTTP library's request header (here j3.e_2): a name and a value.
package j3

class e_2(private val name: String, private val value: String) {
    /** The header's name. */
    fun a(): String = name

    /** The header's value. */
    fun b(): String = value
}
