/*
 * Checks at launch whether the active network has a cellular, Wi-Fi or Ethernet transport. When it
 * does, the start work runs in a coroutine on the IO dispatcher. When it does not, a dialog that
 * cannot be cancelled offers retry and close, and it is kept in networkCheckDialog.
 */
package com.veltemex.m2eapp.ui.activities

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.splash.ConnectionClickListener
import app.splash.DialogKeyListener
import app.splash.NetworkRetryClickListener
import app.splash.StartAppCoroutine
import com.veltemex.m2eapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Launcher: starts the app once online, else asks to retry. */
class SplashActivity : AppCompatActivity() {
    /**
     * Work launched in this plain IO scope runs off the main thread and is not cancelled with the
     * activity.
     */
    val scope = CoroutineScope(Dispatchers.IO)
    var networkCheckDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // With no active network, caps is null, which counts as offline.
        val connected = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        if (connected) {
            // The return skips the dialog, and the start work goes on in the background.
            scope.launch { StartAppCoroutine(this@SplashActivity).run() }
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.no_internet_connection_upper)
            .setCancelable(false)
            .setOnKeyListener(DialogKeyListener())
            .setPositiveButton(R.string.retry_upper, null)
            .setNegativeButton(R.string.close_upper, null)
            .show()
        // These listeners are set after show() and replace the builder's null handlers, so a tap
        // on either button does not close the dialog by itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ConnectionClickListener(this, 0))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(NetworkRetryClickListener(this, 0))
        networkCheckDialog = dialog
    }
}
