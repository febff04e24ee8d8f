// Stand-in for the HTTP library's request interceptor (here j3.Interceptor): called once per send, after
// the connection is opened with its method and headers and before anything is sent, so it may
// change the connection (headers, timeouts) or the builder (callbacks, cancel()).
package j3

import app.request.HttpClient
import java.net.HttpURLConnection

fun interface Interceptor {
    fun intercept(connection: HttpURLConnection, request: HttpClient.Builder)
}
