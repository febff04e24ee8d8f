// Stand-in for the HTTP library's request body (here Mc.RequestBody): a content type and the bytes to send.
// A request with a body is sent as POST, one without as GET.
package Mc

class RequestBody(val contentType: String, val bytes: ByteArray) {
    /** A text body, encoded as UTF-8. */
    constructor(contentType: String, text: String) : this(contentType, text.toByteArray(Charsets.UTF_8))
}
