package app

import android.widget.EditText
import android.widget.TextView
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.ui.activities.LoginActivity
import com.veltemex.m2eapp.ui.activities.MainActivity
import com.veltemex.m2eapp.ui.activities.SplashActivity
import app.storage.prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: starts the backend stand-in, launches the launcher activity as Android
 * would, prints the screen it reaches, logs in with one of the stand-in's codes and prints the home screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        TestSupport.network(true)
        prefs.edit().clear().commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.waitFor { splash.isFinishing }
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        println(TestSupport.screen(login))

        login.findViewById<EditText>(R.id.editTextLoginCode).setText(System.getProperty("code", "VX2024A"))
        login.findViewById<TextView>(R.id.btnLoginButton).performClick()
        TestSupport.waitFor { login.isFinishing }
        val home = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        TestSupport.waitFor { home.findViewById<TextView>(R.id.textViewNftName).text.isNotEmpty() }
        println(TestSupport.screen(home))
    }
}
