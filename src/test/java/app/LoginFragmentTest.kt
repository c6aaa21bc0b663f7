/*
 * Drives the login screen under Robolectric against the backend that TestSupport points the app
 * at: it types a code into the field, presses the button, and checks where the activity goes and
 * what lands in prefs, AppConfig and SessionStore. Each test starts from cleared prefs with the
 * network on. The second test runs three rejected submissions in a row on one activity, so their
 * order matters.
 */
package app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.config.AppConfig
import app.storage.prefs
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.data.SessionStore
import com.veltemex.m2eapp.ui.activities.LoginActivity
import com.veltemex.m2eapp.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {
    private lateinit var login: LoginActivity

    @Before
    fun open() {
        // This must run before the activity is built, because it also sets AppConfig.BASE_URL to
        // the backend the activity will call.
        TestSupport.network(true)
        // commit() writes synchronously, so the activity built next reads empty prefs with no
        // stored token or code.
        prefs.edit().clear().commit()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /**
     * Goes through the real widgets, so any trimming or validation the activity applies to the
     * field's text is exercised.
     */
    private fun submit(code: String) {
        login.findViewById<EditText>(R.id.editTextLoginCode).setText(code)
        login.findViewById<TextView>(R.id.btnLoginButton).performClick()
    }

    /**
     * This is a getter, so the view is looked up again on each read.
     */
    private val loading get() = login.findViewById<View>(R.id.loadingContainer)

    @Test
    fun knownCodeLogsInAndOpensHome() {
        assertEquals("v1.0", login.findViewById<TextView>(R.id.textViewAppVersion).text.toString())
        submit(" vx 2024 a ")
        // The login answer arrives off the main thread; waitFor keeps idling the main looper until
        // the activity finishes itself.
        TestSupport.waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertEquals("VX2024A", prefs.getString("nftCode", ""))
        assertEquals(AppConfig.accessToken(), prefs.getString("apiNftToken", ""))
        assertEquals("VX2024A", AppConfig.LOGGED_IN_NFT_CODE)
        assertEquals("Velte Runner", AppConfig.LOGGED_IN_NFT_DATA!!.getString("name"))
        // The three tiers come from the backend's answer for this code.
        assertEquals(3, SessionStore.tiers.length())
    }

    @Test
    fun unknownCodeEmptyCodeAndOfflineStayOnLogin() {
        submit("nope")
        // The "not found" toast only appears after the backend replies, so the test waits for it
        // rather than checking at once.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("NFT code not found", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, loading.visibility)

        ShadowToast.reset()
        // A blank code is checked right after the click with no waiting: no spinner and no toast
        // means it is rejected before any request.
        submit("   ")
        assertEquals(View.GONE, loading.visibility)
        assertNull(ShadowToast.getTextOfLatestToast())

        // Offline, the toast is checked immediately, so the connectivity check happens before any
        // network call. The token is still "" because open() cleared prefs and every earlier
        // submission failed.
        TestSupport.network(false)
        submit("VX2024A")
        assertEquals(login.getString(R.string.no_internet_connection_upper), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, loading.visibility)
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("", prefs.getString("apiNftToken", ""))
    }
}
