package app

import android.app.Activity
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.api.Api
import app.config.AppConfig
import app.crypto.CryptoUtils
import app.storage.prefs
import app.user.UserDataLoader
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.ui.activities.MainActivity
import backend.BackendStub
import java.nio.file.Path
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The backend stand-in, started once, and the Robolectric helpers that the tests share. */
object TestSupport {
    val backend: BackendStub by lazy { BackendStub(0, Path.of("stubs/backend")) }

    /** Points the app at the stand-in and sets the network on (Wi-Fi) or off. */
    fun network(online: Boolean) {
        AppConfig.BASE_URL = backend.baseUrl()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = if (online) ShadowNetworkCapabilities.newInstance() else null
        caps?.let { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Posts these fields to the stand-in as the app does: check + cipher, with the current token. */
    fun post(path: String, vararg fields: String): JSONObject {
        val check = CryptoUtils.toHex(CryptoUtils.hash(fields.joinToString(""))).takeLast(16)
        val body = JSONObject().put("data", check + CryptoUtils.encrypt(fields.joinToString(","), AppConfig.encryptionKey(), check))
        val request = Request.Builder().url("${backend.baseUrl()}$path").post(body.toString().toRequestBody())
            .header("Authorization", "Bearer ${AppConfig.accessToken()}").build()
        return JSONObject(Api.client.newCall(request).execute().body!!.string())
    }

    /** A token from the stand-in for this code, got as the app's login gets one. */
    fun token(code: String): String =
        post("/api/v1/account/login", code, "test", "${System.currentTimeMillis() / 1000}").getJSONObject("data").getString("token")

    /** MainActivity, logged in with this code, once its stats are on screen. */
    fun openHome(code: String = "VX2024A"): MainActivity {
        network(true)
        val token = token(code)
        AppConfig.setApiToken(token)
        UserDataLoader.load()
        prefs.edit().clear().putString("nftCode", code).putString("apiNftToken", token).commit()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { home.findViewById<TextView>(R.id.textViewNftName).text.isNotEmpty() }
        return home
    }

    /** Turns both location providers on or off. */
    fun location(enabled: Boolean) {
        val lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled)
    }

    fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Runs the main looper until the condition holds (work on other threads goes on meanwhile). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The activity's views that have an id, with their text, one a line. */
    fun screen(activity: Activity): String = buildString {
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view.id != View.NO_ID && view.id > 0x7f000000) {
                append(activity.resources.getResourceEntryName(view.id))
                if (view is TextView) append(": ").append(view.text)
                append('\n')
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        append(activity.javaClass.simpleName).append('\n')
        walk(activity.window.decorView)
    }
}
