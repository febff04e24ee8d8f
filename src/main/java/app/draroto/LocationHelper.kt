/*
 * Wraps location permission checks, last-known-location lookup and mock detection. getLastLocation
 * picks its provider from the granted permission, and isMockLocation picks its API by SDK level.
 */
package app.draroto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat

object LocationHelper {
    fun hasLocationPermission(context: Context): Boolean =
        isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun getLastLocation(context: Context): Location? {
        // Fine permission selects the passive provider, and coarse-only selects the network
        // provider. Callers such as MockAppScanner check hasLocationPermission first.
        val provider = if (isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION))
            LocationManager.PASSIVE_PROVIDER else LocationManager.NETWORK_PROVIDER
        // The result is null if the service isn't a LocationManager or the provider has no cached
        // fix.
        return (context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
            ?.getLastKnownLocation(provider)
    }

    fun isPermissionGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun Location.isMockLocation(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider
}
