/*
 * Keeps a coordinate pair from LocationManager's last known fix, trying GPS first and then the
 * network provider. updateLocation must be called before the getters show anything but 0.0.
 */
package helpers

import android.content.Context
import android.location.LocationManager
import timber.log.Timber

/** The last known GPS fix, or else the network one; 0.0 while there is none. */
class LocationTracker {
    private var latitude = 0.0
    private var longitude = 0.0

    fun updateLocation(context: Context) {
        try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // When neither provider has a fix, the method returns early and keeps the earlier
            // values, e.g. 0.0 before any fix.
            val location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: return
            latitude = location.latitude
            longitude = location.longitude
        } catch (e: SecurityException) {
            // Without location permission, getLastKnownLocation throws SecurityException, which is
            // logged here while the coordinates stay as they were.
            Timber.e(e)
        }
    }

    fun getLatitude() = latitude

    fun getLongitude() = longitude
}
