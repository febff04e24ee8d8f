// Stand-in for the HTTP library's request manager (here j3.v_2): holds the registry of HTTP clients
// and runs requests. g() runs a request synchronously on the calling thread: every callback has
// been called when it returns.
package j3

import java.util.concurrent.ConcurrentHashMap

class v_2 @JvmOverloads constructor(private val registry: Registry = Registry()) {
    /** The registry of clients. */
    fun h(): Registry = registry

    /** Builds the request and sends it, synchronously. */
    fun g(request: t_2) {
        request.b().send()
    }

    /** Client instances by class; the host registers them. */
    class Registry {
        private val clients = ConcurrentHashMap<Class<*>, Any>()

        fun <T : Any> register(cls: Class<T>, client: T) {
            clients[cls] = client
        }

        /** The client registered for that class; throws IllegalStateException when there is none. */
        fun <T : Any> d(cls: Class<T>): T =
            cls.cast(clients[cls] ?: throw IllegalStateException("No client registered for ${cls.name}"))
    }
}
