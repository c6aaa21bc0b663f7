package app.ui.home

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.core.content.edit
import api.ApiConfig
import com.veltemex.m2eapp.ui.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import org.json.JSONObject
import session.SessionManager
import storage.Preferences
import z9.r
import z9.s_2
import z9.u_2
import z9.w_2

class LoginRequestTask(
    private val requestData: JSONObject,
    private val nftCode: String,
    private val loginFragment: LoginFragment
) {

    suspend fun invokeSuspend() {
        try {
            val builder = s_2().a()
            builder.b()
            builder.c()
            val client = s_2(builder)

            val requestBody = w_2.a.a(
                requestData.toString(),
                r.c.a("application/json; charset=utf-8")
            )

            val request = u_2.a_2()
                .f("https://api.example/api/v1/account/login")
                .d("POST", requestBody)
                .b()

            val response = da.e_2(client, request, false).d()
            // The body is parsed before the status check so the error branch can read "error"; a
            // body that is not JSON throws into the catch below.
            val responseBodyJson = JSONObject(response.w?.j())

            if (response.j()) {
                // A missing "data" or "token" throws before anything is stored, so no partial
                // login is saved.
                val responseToken = responseBodyJson.getJSONObject("data").getString("token")

                Preferences.prefs.edit {
                    putString("nftCode", nftCode)
                    putString("apiNftToken", responseToken)
                }

                ApiConfig.setNftCode(nftCode)
                ApiConfig.token = responseToken

                SessionManager.onLogin()

                if (loginFragment.A() == true) {
                    withContext(Dispatchers.Main) {
                        LoginSuccessNavigator(loginFragment).invokeSuspend()
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    LoginErrorShower(loginFragment, responseBodyJson).invokeSuspend()
                }
                // The error handler already hides the progress indicator
                return
            }
        } catch (e: Exception) {
            // Failures are only logged and show no message, but the progress bar is still hidden
            // below.
            Logger.log(e)
        }

        if (loginFragment.A() == true) {
            withContext(Dispatchers.Main) {
                LoginHideProgress(loginFragment).invokeSuspend()
            }
        }
    }

    class LoginErrorShower(
        private val loginFragment: LoginFragment,
        private val json: JSONObject
    ) {

        fun invokeSuspend() {
            // Duration 1 is Toast.LENGTH_LONG. A missing "error" key throws through withContext to
            // the outer catch, and the progress bar is hidden after that.
            Toast.makeText(loginFragment.j(), json.getString("error"), 1).show()
            loginFragment.binding.progressBar.setVisibility(View.GONE)
        }
    }

    class LoginSuccessNavigator(
        private val loginFragment: LoginFragment
    ) {

        fun invokeSuspend() {
            // finish() drops the login screen from the back stack and is skipped once the fragment
            // has detached.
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

        fun invokeSuspend() {
            loginFragment.binding.progressBar.setVisibility(View.GONE)
        }
    }
}
