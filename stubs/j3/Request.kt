// Stand-in for the HTTP library's request base class (here j3.Request): an endpoint with headers and
// interceptors, which build() turns into a builder of the HTTP client (app.request.HttpClient).
package j3

import app.request.HttpClient

open class Request(protected val httpClient: HttpClient, val endpoint: String) {
    private val headers = ArrayList<Header>()
    private val interceptors = ArrayList<Interceptor>()

    /** Adds a header; the same name may be added more than once. */
    fun addHeader(name: String, value: String) {
        headers.add(Header(name, value))
    }

    /** Adds an interceptor; they run in the order added. */
    fun addInterceptor(interceptor: Interceptor) {
        interceptors.add(interceptor)
    }

    /** Creates the builder; this one has no body, so it sends a GET. */
    protected open fun createBuilder(): HttpClient.Builder = HttpClient.Builder(httpClient, null)

    /** Creates the builder with createBuilder() and gives it the endpoint, the headers and the interceptors. */
    open fun build(): HttpClient.Builder {
        val builder = createBuilder()
        builder.url(endpoint)
        for (header in headers) builder.header(header.name, header.value)
        for (interceptor in interceptors) builder.addInterceptor(interceptor)
        return builder
    }
}
