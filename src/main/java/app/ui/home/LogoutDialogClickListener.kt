/*
 * Runs when the logout dialog's button is pressed. It shows the loading overlay, warns with a
 * toast when offline, stops StepCounterService, schedules DelayedLogoutRunnable on the main looper
 * two seconds later and dismisses the dialog. A missing connection does not cancel the logout.
 */
package app.ui.home

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import app.common.DelayedLogoutRunnable
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.services.StepCounterService
import kotlin.jvm.internal.Ref
import timber.log.Timber

class LogoutDialogClickListener(private val fragment: HomeFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        with(fragment) {
            // Tampilkan overlay logout
            binding.loadingContainer.visibility = View.VISIBLE

            // Cek koneksi internet
            fun hasInternetConnection(): Boolean {
                val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val network = connectivityManager.activeNetwork
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                // Each check is compared with true, so null capabilities, as when there is no
                // active network, give false.
                return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            }

            // The activity check comes first, so requireContext is never reached when the fragment
            // has no activity.
            if (activity != null && !hasInternetConnection()) {
                val noInternetToast = Toast.makeText(requireContext(), R.string.not_send_steps_error_no_internet_connection, Toast.LENGTH_LONG)
                noInternetToast.show()
            }

            activity?.let {
                StepCounterService.stopServiceIfRunning(it, true)
            }

            // The mutable BooleanRef is handed to DelayedLogoutRunnable; this method never reads
            // it afterwards.
            val success = Ref.BooleanRef()
            try {
                // The 2000 is milliseconds; the dialog is dismissed right away, while the runnable
                // runs later on the main thread.
                Handler(Looper.getMainLooper()).postDelayed(DelayedLogoutRunnable(this, success, 1), 2000)
            } catch (e: Exception) {
                Timber.e(e)
            }

            dialog.dismiss()
        }
    }
}
