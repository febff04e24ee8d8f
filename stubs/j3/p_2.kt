// Stand-in for the HTTP library's request interceptor (here j3.p_2): called once per send, after
// the connection is opened with its method and headers and before anything is sent, so it may
// change the connection (headers, timeouts) or the builder (callbacks, cancel()).
package j3

import app.request.e_2
import java.net.HttpURLConnection

fun interface p_2 {
    fun intercept(connection: HttpURLConnection, request: e_2.b_2)
}
