// Stand-in for the HTTP client behind app.request (here app.request.HttpClient): opens
// java.net.HttpURLConnection connections; its builder HttpClient.Builder sends one request and reports the
// outcome through callbacks.
package app.request

import Mc.RequestBody
import j3.Interceptor
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class HttpClient @JvmOverloads constructor(
    val connectTimeoutMillis: Int = 15_000,
    val readTimeoutMillis: Int = 15_000
) {
    /** Opens a connection to [url] with this client's timeouts; nothing is sent yet. */
    fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as? HttpURLConnection
            ?: throw IOException("Not an HTTP URL: $url")
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        return connection
    }

    /** A received response: status code, body decoded as text, and headers (status line left out). */
    class Response(val statusCode: Int, val body: String, val headers: Map<String, List<String>>)

    /** Given to onError for a response whose status is not 2xx. */
    class HttpException(val response: Response) : IOException("HTTP ${response.statusCode}")

    /**
     * One request: GET without [body], POST with it. send() sends it, then calls onSuccess (2xx)
     * or onError (other status, or any failure) or onCancel (cancelled), and always onComplete last.
     */
    class Builder(private val client: HttpClient, private val body: RequestBody?) {
        private var url: String? = null
        private val headers = ArrayList<Pair<String, String>>()
        private val interceptors = ArrayList<Interceptor>()
        private var onSuccess: ((Response) -> Unit)? = null
        private var onError: ((Exception) -> Unit)? = null
        private var onCancel: ((Unit) -> Unit)? = null
        private var onProgress: ((Long) -> Unit)? = null
        private var onComplete: ((Unit) -> Unit)? = null

        @Volatile
        var isCancelled: Boolean = false
            private set

        fun url(url: String): Builder = apply { this.url = url }

        fun header(name: String, value: String): Builder = apply { headers.add(name to value) }

        fun addInterceptor(interceptor: Interceptor): Builder = apply { interceptors.add(interceptor) }

        /** Called with the Response of a 2xx status. */
        fun onSuccess(callback: ((Response) -> Unit)?): Builder = apply { onSuccess = callback }

        /** Called with HttpException for another status, or with the failure. */
        fun onError(callback: ((Exception) -> Unit)?): Builder = apply { onError = callback }

        /** Called (with Unit) instead of onSuccess/onError when cancel() came first. */
        fun onCancel(callback: ((Unit) -> Unit)?): Builder = apply { onCancel = callback }

        /** Called after each chunk of the response body with the bytes read so far. */
        fun onProgress(callback: ((Long) -> Unit)?): Builder = apply { onProgress = callback }

        /** Called (with Unit) last, whatever the outcome. */
        fun onComplete(callback: ((Unit) -> Unit)?): Builder = apply { onComplete = callback }

        /** Stops the request at its next step; its outcome is then onCancel. */
        fun cancel() {
            isCancelled = true
        }

        /** Sends the request on the calling thread and calls the callbacks. */
        fun send() {
            try {
                val response = try {
                    exchange()
                } catch (e: Exception) {
                    onError?.invoke(e)
                    return
                }
                when {
                    response == null -> onCancel?.invoke(Unit)
                    response.statusCode in 200..299 -> onSuccess?.invoke(response)
                    else -> onError?.invoke(HttpException(response))
                }
            } finally {
                onComplete?.invoke(Unit)
            }
        }

        /** The response, or null when the request was cancelled. */
        private fun exchange(): Response? {
            if (isCancelled) return null
            val connection = client.open(url ?: throw IllegalStateException("No URL set"))
            try {
                connection.requestMethod = if (body != null) "POST" else "GET"
                for ((name, value) in headers) connection.addRequestProperty(name, value)
                if (body != null) {
                    if (connection.getRequestProperty("Content-Type") == null) {
                        connection.setRequestProperty("Content-Type", body.contentType)
                    }
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(body.bytes.size)
                }
                for (interceptor in interceptors) interceptor.intercept(connection, this)
                if (isCancelled) return null
                if (body != null) connection.outputStream.use { it.write(body.bytes) }

                val status = connection.responseCode
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                val received = ByteArrayOutputStream()
                stream?.use { input ->
                    val buffer = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        received.write(buffer, 0, n)
                        total += n
                        onProgress?.invoke(total)
                        if (isCancelled) return null
                    }
                }
                val responseHeaders = connection.headerFields.filterKeys { it != null }
                return Response(status, received.toString(charsetOf(connection.contentType).name()), responseHeaders)
            } finally {
                connection.disconnect()
            }
        }

        private fun charsetOf(contentType: String?): Charset {
            val name = contentType?.split(';')
                ?.map { it.trim() }
                ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
                ?.substringAfter('=')
                ?.trim('"', ' ')
            return try {
                if (name.isNullOrEmpty()) Charsets.UTF_8 else Charset.forName(name)
            } catch (e: Exception) {
                Charsets.UTF_8
            }
        }
    }
}
