/*
 * Handles a click on one of two screens, chosen by kind: 0 treats target as a SplashActivity and
 * any other value as a HomeFragment, so a target of the other type makes the cast throw. On the
 * splash screen it checks for a usable network and either starts the app start-up coroutine or
 * shows a toast. On the home screen it builds a logout confirmation dialog whose message depends
 * on network and location state.
 */
package app.splash

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.ui.home.DismissClickListener
import app.ui.home.HomeFragment
import app.ui.home.LogoutDialogClickListener
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.ui.activities.SplashActivity
import kotlinx.coroutines.launch
import timber.log.Timber

class ConnectionClickListener(
    val target: Any,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> { // SplashActivity
                val r = target as SplashActivity
                val cm = r.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                // caps is null when there is no active network, so connected is false; a network
                // that reports none of these three transports also counts as offline.
                val connected = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET))
                if (connected) {
                    r.scope.launch { StartAppCoroutine(r).run() }
                    // launch does not wait for the coroutine, so the dialog is dismissed at once;
                    // clearing the field keeps a later check from seeing a stale dialog.
                    r.networkCheckDialog?.dismiss(); r.networkCheckDialog = null
                } else Toast.makeText(r, R.string.no_internet_connection_upper, Toast.LENGTH_LONG).show()
            }
            else -> { // HomeFragment
                val r = target as HomeFragment
                // Each later check overwrites m. The location message therefore beats the
                // no-internet message, which beats the default: offline with a provider on gives
                // the no-internet text, and offline with both providers off gives the location
                // text.
                val msg = run {
                    var m = r.getString(R.string.logout_warning_dialog)
                    val cm = r.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                    val ok = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET))
                    if (!ok) m = r.getString(R.string.logout_warning_nointernet_dialog)
                    val context = r.requireContext()
                    val gpsOk = try {
                        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        // Either the GPS or the network provider being on is enough; any exception
                        // from the location service is logged and treated as off.
                        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    } catch (e: Exception) {
                        Timber.e(e)
                        false
                    }
                    if (!gpsOk) m = r.getString(R.string.logout_warning_location_error_dialog)
                    m
                }
                val builder = AlertDialog.Builder(r.requireContext())
                builder.setTitle(r.getString(R.string.logout_upper))
                builder.setMessage(msg)
                builder.setCancelable(true)
                builder.setPositiveButton(r.getString(R.string.logout), LogoutDialogClickListener(r))
                builder.setNegativeButton(r.getString(R.string.cancel), DismissClickListener.INSTANCE)
                builder.create().show()
            }
        }
    }
}
