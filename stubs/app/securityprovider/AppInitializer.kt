/*
 * Stand-in for the platform's security-provider installer: by default it finds the provider up to
 * date and changes nothing. Only a test's own call makes the next initialize install a provider or
 * fail.
 */
package app.securityprovider

import android.content.Context
import java.security.Provider
import java.security.Security

object AppInitializer {
    private var nextProvider: Provider? = null
    private var nextFailure: Exception? = null

    /** The next initialize puts [provider] first. */
    fun updateOnNextInitialize(provider: Provider) {
        nextProvider = provider
    }

    /** The next initialize throws [failure]. */
    fun failOnNextInitialize(failure: Exception) {
        nextFailure = failure
    }

    @JvmStatic
    fun initialize(context: Context) {
        nextFailure?.let { nextFailure = null; throw it }
        nextProvider?.let { nextProvider = null; Security.insertProviderAt(it, 1) }
    }
}
