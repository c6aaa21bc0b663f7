/*
 * Logs the user out by POSTing an empty JSON object with the stored bearer token to the logout
 * endpoint. It then clears the stored login values and, on the main dispatcher, replaces the host
 * activity with LoginActivity. Clearing and navigation happen whatever the server answers.
 */
package app.ui.home

import android.content.Intent
import app.config.AppConfig
import app.storage.prefs
import com.veltemex.m2eapp.ui.activities.LoginActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

object LogoutCoroutine {
    suspend inline operator fun invoke(success: Ref.BooleanRef, fragment: HomeFragment) {
        val token = AppConfig.accessToken()
        var loggedOut = false
        try {
            val clientBuilder = OkHttpClient.Builder()
            val logoutClient = clientBuilder.build()
            val json = JSONObject()
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = json.toString().toRequestBody(mediaType)
            val request = Request.Builder().run {
                url("${AppConfig.BASE_URL}/api/v1/account/logout")
                header("Authorization", "Bearer $token")
                method("POST", body)
                build()
            }
            // execute() blocks until the response arrives; loggedOut becomes true only for HTTP
            // 200, and any thrown exception is logged and leaves it false.
            logoutClient.newCall(request).execute().run {
                Timber.d(" RESP CODE logout= " + code + " | " + message + " >>" + this.body?.string())
                if (isSuccessful && code == 200) {
                    loggedOut = true
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        // The outcome is written into the caller's BooleanRef before prefs are touched.
        success.element = loggedOut
        val spEditor = prefs.edit()
        spEditor.putString("nftCode", "")
        spEditor.putString("apiNftToken", "")
        spEditor.apply()
        // Only navigation is moved to Dispatchers.Main; the network call and the prefs write run
        // on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            NavigateToLoginCoroutine(fragment)
        }
    }

    object NavigateToLoginCoroutine {

        suspend inline operator fun invoke(fragment: HomeFragment) {
            fragment.apply {
                // Starts LoginActivity and finishes the current activity, which takes it off the
                // back stack.
                startActivity(Intent(activity, LoginActivity::class.java))
                activity?.finish()
            }
        }
    }
}
