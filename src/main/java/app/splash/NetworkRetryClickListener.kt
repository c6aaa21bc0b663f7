/*
 * Handles a click on either a SplashActivity (kind 0) or a HomeFragment (any other kind), casting
 * target to match. On the splash screen it only dismisses and clears the network dialog. On the
 * home screen it checks for cellular, Wi‑Fi or Ethernet connectivity. When offline it shows an
 * error dialog whose Stop button goes to HomeDialogClickListener with 2. When online it swaps the
 * start and stop buttons and stops the step counter service.
 */
package app.splash

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.ui.home.HomeDialogClickListener
import app.ui.home.HomeFragment
import app.ui.home.DialogButtonListener
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.services.StepCounterService
import com.veltemex.m2eapp.ui.activities.SplashActivity

class NetworkRetryClickListener(
    val target: Any,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> { // SplashActivity
                val r = target as SplashActivity
                r.networkCheckDialog?.dismiss(); r.networkCheckDialog = null
            }
            else -> { // HomeFragment
                val r = target as HomeFragment
                val cm = r.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                val connected = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET))
                // Offline includes having no active network at all, since null capabilities make
                // connected false.
                if (!connected) {
                    val builder = AlertDialog.Builder(r.requireContext())
                    builder.setTitle(r.getString(R.string.gami_error_upper))
                    builder.setMessage(r.getString(R.string.not_send_steps_error_no_internet_connection_on_stop))
                    // The dialog can be closed by back or an outside touch, which, like Cancel,
                    // leaves the service running.
                    builder.setCancelable(true)
                    builder.setPositiveButton(r.getString(R.string.stop), HomeDialogClickListener(r, 2))
                    builder.setNegativeButton(r.getString(R.string.cancel), DialogButtonListener.CANCEL)
                    builder.create().show()
                } else {
                    // Hiding the button stops repeat taps; the UI still changes when activity is
                    // null and stopServiceIfRunning is skipped.
                    r.binding.btnStart.visibility = View.VISIBLE
                    r.binding.btnStop.visibility = View.GONE
                    r.activity?.let {
                        StepCounterService.stopServiceIfRunning(it, true)
                    }
                }
            }
        }
    }
}
