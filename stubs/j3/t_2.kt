// Stand-in for the HTTP library's request base class (here j3.t_2): an endpoint with headers and
// interceptors, which b() turns into a builder of the HTTP client (app.request.e_2).
package j3

import app.request.e_2 as HttpClient

open class t_2(protected val httpClient: HttpClient, val endpoint: String) {
    private val headers = ArrayList<e_2>()
    private val interceptors = ArrayList<p_2>()

    /** Adds a header; the same name may be added more than once. */
    fun a(name: String, value: String) {
        headers.add(e_2(name, value))
    }

    /** Adds an interceptor; they run in the order added. */
    fun c(interceptor: p_2) {
        interceptors.add(interceptor)
    }

    /** Creates the builder; this one has no body, so it sends a GET. */
    protected open fun e(): HttpClient.b_2 = HttpClient.b_2(httpClient, null)

    /** Creates the builder with e() and gives it the endpoint, the headers and the interceptors. */
    open fun b(): HttpClient.b_2 {
        val builder = e()
        builder.url(endpoint)
        for (header in headers) builder.header(header.a(), header.b())
        for (interceptor in interceptors) builder.addInterceptor(interceptor)
        return builder
    }
}
