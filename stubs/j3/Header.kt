// Stand-in for the HTTP library's request header (here j3.Header): a name and a value.
package j3

class Header(val name: String, val value: String)
