/*
 * Answers the checks made before counting: the activity-recognition permission, both location
 * permissions, whether a location provider is on, and a stored refusal flag. Below Android 10
 * activity recognition is not a runtime permission, so it counts as granted there.
 */
package app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.storage.prefs

/** The permission and location checks made before counting starts. */
object UserDataLoader {
    fun hasActivityRecognition(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(context, Manifest.permission.ACTIVITY_RECOGNITION)

    /**
     * Fine and coarse are both required, so a grant of coarse only gives false.
     */
    fun hasLocationPermission(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) && granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider being on is enough, e.g. network location with GPS off gives true.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** True once the user refused the request, so the settings explanation is shown instead. */
    fun canRequestActivityRecognition(context: Context): Boolean =
        prefs.getBoolean("NEVERASK_ACTIVITY_RECOGNITION", false)

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
