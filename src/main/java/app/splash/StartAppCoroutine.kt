/*
 * Runs the splash start-up sequence: clear the Room tables, store a server clock offset, then
 * route to the login or main screen based on the stored token. Each database or network step
 * catches and logs its own exception, so the sequence goes on after a failure. With no stored
 * token it opens LoginActivity directly. Otherwise it validates the token and, on success, fills
 * AppConfig and loads user data. It then switches to the main dispatcher so NavigateAfterLogin can
 * start the next activity and finish the splash.
 */
package app.splash

import android.content.Intent
import app.api.checkNftToken
import app.api.fetchServerTime
import app.config.AppConfig
import app.storage.prefs
import app.user.UserDataLoader
import com.veltemex.m2eapp.data.AppDatabase
import com.veltemex.m2eapp.ui.activities.LoginActivity
import com.veltemex.m2eapp.ui.activities.MainActivity
import com.veltemex.m2eapp.ui.activities.SplashActivity
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class StartAppCoroutine(
    val activity: SplashActivity,
) {

    suspend fun run() {
        // پاک کردن داده‌های قبلی Room
        try {
            AppDatabase.getInstance(activity).clearAllTables()
        } catch (e: Exception) {
            Timber.e(e)
        }
        // دریافت timestamp سرور
        try {
            val resBody = fetchServerTime()
            // With a null fallback, optString gives null when there is no error key, so only a
            // missing or empty error is taken as success.
            val error = resBody.optString("error", null)
            if (error.isNullOrEmpty()) {
                val localTimeStamp = (Date().time / 1000).toInt()
                val serverTimeStamp = resBody.getJSONObject("data").getInt("timestamp")
                // The offset is server seconds minus device seconds: server 1000 and device 990
                // give 10. If data or timestamp is missing, the getter throws, the catch logs it,
                // and the previous offset stays.
                AppConfig.SERVER_TIME_OFFSET = serverTimeStamp - localTimeStamp
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        val storedToken = prefs.getString("apiNftToken", "")
        if (storedToken.isNullOrEmpty()) {
            activity.startActivity(
                Intent(activity, LoginActivity::class.java)
            )
            activity.finish()
        } else {
            var isTokenValid = false
            try {
                // A thrown check leaves isTokenValid false, so a network failure here sends the
                // user to login.
                isTokenValid = checkNftToken(storedToken)
            } catch (e: Exception) {
                Timber.e(e)
            }
            if (isTokenValid) {
                AppConfig.LOGGED_IN_NFT_CODE = prefs.getString("nftCode", "").toString()
                AppConfig.setApiToken(storedToken)
                UserDataLoader.load()
            }
            withContext(Dispatchers.Main) {
                NavigateAfterLogin(isTokenValid, activity).run()
            }
        }
    }

    /**
     * Starts MainActivity for a valid token and LoginActivity otherwise, and finishes the splash
     * in both cases so back does not return to it.
     */
    class NavigateAfterLogin(
        val isTokenValid: Boolean,
        val activity: SplashActivity,
    ) {
        fun run() {
            if (isTokenValid) {
                Timber.d("SplashActivity AppConfig.LOGGED_IN_NFT_CODE >> " + AppConfig.LOGGED_IN_NFT_CODE)
                Timber.d("SplashActivity AppConfig.LOGGED_IN_NFT_CODE >> " + AppConfig.LOGGED_IN_NFT_DATA)
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                )
            } else {
                activity.startActivity(
                    Intent(activity, LoginActivity::class.java)
                )
            }
            activity.finish()
        }
    }
}
