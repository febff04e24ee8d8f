// Stand-in for the HTTP library's request manager (here j3.RequestManager): holds the registry of HTTP clients
// and runs requests. send() runs a request synchronously on the calling thread: every callback has
// been called when it returns.
package j3

import java.util.concurrent.ConcurrentHashMap

class RequestManager @JvmOverloads constructor(private val registry: Registry = Registry()) {
    /** The registry of clients. */
    fun getRegistry(): Registry = registry

    /** Builds the request and sends it, synchronously. */
    fun send(request: Request) {
        request.build().send()
    }

    /** Client instances by class; the host registers them. */
    class Registry {
        private val clients = ConcurrentHashMap<Class<*>, Any>()

        fun <T : Any> register(cls: Class<T>, client: T) {
            clients[cls] = client
        }

        /** The client registered for that class; throws IllegalStateException when there is none. */
        fun <T : Any> get(cls: Class<T>): T =
            cls.cast(clients[cls] ?: throw IllegalStateException("No client registered for ${cls.name}"))
    }
}
