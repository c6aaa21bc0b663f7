/*
 * Logs in by posting requestData as JSON to the account login endpoint with a blocking OkHttp
 * call, so run() must be called off the main thread. On a successful status it stores the returned
 * token with nftCode in prefs and AppConfig, loads user data, and opens MainActivity. On an error
 * status it shows the server's "error" text. Any exception is logged and swallowed, and the
 * progress container is then hidden if the fragment is still added.
 */
package app.ui.home

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.core.content.edit
import app.config.AppConfig
import com.veltemex.m2eapp.ui.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import org.json.JSONObject
import app.user.UserDataLoader
import app.storage.prefs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LoginRequestTask(
    private val requestData: JSONObject,
    private val nftCode: String,
    private val loginFragment: LoginFragment
) {

    suspend fun run() {
        try {
            val builder = OkHttpClient.Builder()
            val client = builder.build()

            val requestBody = requestData.toString().toRequestBody(
                "application/json; charset=utf-8".toMediaType()
            )

            val request = Request.Builder()
                .url("${AppConfig.BASE_URL}/api/v1/account/login")
                .method("POST", requestBody)
                .build()

            val response = client.newCall(request).execute()
            // The body is parsed before the status is checked, so a body that is not a JSON object
            // throws here. That skips both branches and goes straight to the catch.
            val responseBodyJson = JSONObject(response.body?.string())

            if (response.isSuccessful) {
                // A successful response without data.token throws here, before anything is saved.
                val responseToken = responseBodyJson.getJSONObject("data").getString("token")

                // The token is saved to prefs and mirrored into AppConfig for the running process.
                prefs.edit {
                    putString("nftCode", nftCode)
                    putString("apiNftToken", responseToken)
                }

                AppConfig.LOGGED_IN_NFT_CODE = nftCode
                AppConfig.setApiToken(responseToken)

                UserDataLoader.load()

                // startActivity on a fragment that is no longer attached would throw, so
                // navigation happens only while it is added.
                if (loginFragment.isAdded == true) {
                    withContext(Dispatchers.Main) {
                        LoginSuccessNavigator(loginFragment).run()
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    LoginErrorShower(loginFragment, responseBodyJson).run()
                }
                // The error handler already hides the progress indicator
                return
            }
        } catch (e: Exception) {
            Timber.e(e)
        }

        // This point is reached after a successful login and after any caught exception, but not
        // after the error branch's return.
        if (loginFragment.isAdded == true) {
            withContext(Dispatchers.Main) {
                LoginHideProgress(loginFragment).run()
            }
        }
    }

    class LoginErrorShower(
        private val loginFragment: LoginFragment,
        private val json: JSONObject
    ) {

        fun run() {
            // A missing "error" key throws through withContext to
            // the outer catch, and the progress bar is hidden after that.
            Toast.makeText(loginFragment.requireContext(), json.getString("error"), Toast.LENGTH_LONG).show()
            loginFragment.binding.loadingContainer.setVisibility(View.GONE)
        }
    }

    class LoginSuccessNavigator(
        private val loginFragment: LoginFragment
    ) {

        fun run() {
            // Finishing the host activity removes the login screen from the back stack once
            // MainActivity is launched.
            loginFragment.startActivity(Intent(loginFragment.activity, MainActivity::class.java))
            val activity = loginFragment.activity
            activity?.let {
                it.finish()
            }
        }
    }

    class LoginHideProgress(
        private val loginFragment: LoginFragment
    ) {

        fun run() {
            loginFragment.binding.loadingContainer.setVisibility(View.GONE)
        }
    }
}
