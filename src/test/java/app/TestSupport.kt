package app

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.Api
import app.config.AppConfig
import app.crypto.CryptoUtils
import backend.BackendStub
import java.nio.file.Path
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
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

    /** A token from the stand-in for this code, got as the app's login gets one. */
    fun token(code: String): String {
        val now = (System.currentTimeMillis() / 1000).toString()
        val check = CryptoUtils.toHex(CryptoUtils.hash(code + "test" + now)).takeLast(16)
        val body = JSONObject().put("data", check + CryptoUtils.encrypt("$code,test,$now", AppConfig.encryptionKey(), check))
        val request = Request.Builder().url("${backend.baseUrl()}/api/v1/account/login").post(body.toString().toRequestBody()).build()
        return JSONObject(Api.client.newCall(request).execute().body!!.string()).getJSONObject("data").getString("token")
    }

    /** Runs the main looper until the condition holds (work on other threads goes on meanwhile). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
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
