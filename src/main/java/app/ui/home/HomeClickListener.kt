/*
 * Handles two kinds of clicks chosen by clickType. A clickType of 0 treats the owner as
 * HomeFragment and starts step tracking, and any other value treats it as LoginFragment and sends
 * a login request. The home path ends with the success dialog once todayDistance reaches
 * SessionStore.dailyLimit. Otherwise it needs activity recognition, location permission and
 * enabled location before it swaps the start button for stop and runs HomeServiceStarter on
 * ioScope. The login path checks connectivity, encrypts the entered code with androidId and a
 * shifted timestamp, shows the loading overlay and runs LoginRequestTask on ioScope.
 */
package app.ui.home

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.crypto.CryptoUtils
import com.veltemex.m2eapp.data.SessionStore
import app.util.UserDataLoader
import com.veltemex.m2eapp.R
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.config.AppConfig

class HomeClickListener(private val owner: Fragment, private val clickType: Int) :
    View.OnClickListener {

    override fun onClick(view: View) {
        when(clickType) {
            0 -> {
                // This cast throws ClassCastException if clickType 0 is paired with an owner that
                // is not a HomeFragment; the LoginFragment cast below works the same way.
                with(owner as HomeFragment) {
                    activity?.apply {
                        if (todayDistance >= SessionStore.dailyLimit) {
                            showDailySuccessDialog()
                            // The return inside the inline with and apply lambdas exits onClick
                            // itself.
                            return
                        }

                        if (UserDataLoader.hasActivityRecognition(this@apply)
                            && UserDataLoader.hasLocationPermission(this@apply)
                            && UserDataLoader.isLocationEnabled(this@apply)) {

                            if (!(todayDistance >= SessionStore.dailyLimit)) {
                                // The button is swapped for the stop button while the service
                                // starts.
                                binding.btnStart.visibility = View.GONE
                                binding.btnStop.visibility = View.VISIBLE
                                // HomeServiceStarter receives both the fragment and its activity
                                // and runs on ioScope, not inside the click callback.
                                ioScope.launch {
                                    HomeServiceStarter(this@with, this@apply).run()
                                }
                            } else {
                                showDailySuccessDialog()
                            }

                        } else {
                            // Only the first failing requirement is handled, in this order:
                            // activity recognition, then location permission, then the location
                            // service.
                            if (!UserDataLoader.hasActivityRecognition(this@apply)) {
                                // When canRequestActivityRecognition returns true, the message is
                                // shown; otherwise the system permission request is launched
                                // through activityRecognitionLauncher.
                                if (UserDataLoader.canRequestActivityRecognition(this@apply)) {
                                    showPermissionError(
                                        getString(R.string.activity_recognition_not_allowed_message)
                                    )
                                } else {
                                    activityRecognitionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                                }
                            } else {
                                if (!UserDataLoader.hasLocationPermission(this@apply)) {
                                    showLocationPermissionDialog()
                                } else if (!UserDataLoader.isLocationEnabled(this@apply)) {
                                    showPermissionError(
                                        getString(R.string.location_service_disabled_message)
                                    )
                                }
                            }
                        }
                    }
                }

            }
            else -> {
                with(owner as LoginFragment) {

                    // If activity is null, the connectivity check is skipped and the login request
                    // still goes ahead.
                    activity?.apply {
                        fun hasInternetConnection(): Boolean {
                            val connectivityManager =
                                requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetwork = connectivityManager.activeNetwork
                            val networkCapabilities =
                                connectivityManager.getNetworkCapabilities(activeNetwork)
                            // False when there is no active network or its capabilities are null;
                            // true only for cellular, Wi-Fi or Ethernet transport.
                            return networkCapabilities?.run {
                                hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                        || hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                        || hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            } ?: false
                        }
                        if (!hasInternetConnection()) {
                            Toast.makeText(
                                requireContext(),
                                R.string.no_internet_connection_upper,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            // Exits onClick, so no request is built while offline.
                            return
                        }
                    }

                    val nftCode =
                        binding.editTextLoginCode.text.toString().trim().uppercase()
                    // Trimming and uppercasing come first, then every space is removed, so " ab 12
                    // " becomes AB12; an empty result sends nothing and shows no message.
                    val nftCodeTrimmed = nftCode.replace(" ", "")
                    if (nftCodeTrimmed.isNotEmpty()) {
                        // Seconds since the epoch, shifted by AppConfig.SERVER_TIME_OFFSET.
                        val now = (Date().time / 1000).toInt() + AppConfig.SERVER_TIME_OFFSET
                        // The hash input joins the code, androidId and time with no separators,
                        // while the encrypted text separates them with commas; the last 16 hex
                        // characters of the hash go to encrypt and are also put in front of the
                        // payload.
                        val encryptionCheck = CryptoUtils.toHex(
                            CryptoUtils.hash(nftCodeTrimmed + androidId + now)
                        ).takeLast(16)
                        val encryptData = CryptoUtils.encrypt(
                            "$nftCodeTrimmed,$androidId,$now",
                            AppConfig.encryptionKey(),
                            encryptionCheck
                        )
                        val requestJson = JSONObject()
                        // The request has one field: the 16-character check followed directly by
                        // the encrypted text.
                        requestJson.put("data", "$encryptionCheck$encryptData")

                        binding.loadingContainer.visibility = View.VISIBLE
                        ioScope.launch {
                            LoginRequestTask(requestJson, nftCodeTrimmed, this@with).run()
                        }
                    }
                }
            }
        }
    }
}
