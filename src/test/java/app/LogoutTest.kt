/*
 * Exercises the logout button on a logged-in MainActivity, which TestSupport.openHome provides.
 * The confirmation dialog's text depends on the network and location state at the moment of the
 * click. Only the positive button leads to the backend logout, the cleared prefs and the login
 * screen. The second test checks that the cancel button and the warning variants leave the session
 * in place.
 */
package app

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.api.checkNftToken
import app.config.AppConfig
import app.storage.prefs
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.ui.activities.LoginActivity
import com.veltemex.m2eapp.ui.activities.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    /**
     * Returns whatever dialog was shown last; the cast throws if the logout button did not show an
     * AlertDialog.
     */
    private fun confirm(home: MainActivity): AlertDialog {
        home.findViewById<View>(R.id.btnLogout).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun logoutLogsOutAtTheBackendAndOpensLogin() {
        val home = TestSupport.openHome()
        val token = AppConfig.accessToken()
        val dialog = confirm(home)
        assertEquals(home.getString(R.string.logout_warning_dialog), TestSupport.message(dialog))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click queued on the main thread, including the dismissal.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The spinner is expected while the logout request is still running.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.loadingContainer).visibility)
        // Advances the paused main looper's clock by two seconds, so delayed posts scheduled
        // inside that window run before waiting for the finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        TestSupport.waitFor { home.isFinishing }

        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        // The default is null, so "" shows that the keys are overwritten with empty strings rather
        // than removed.
        assertEquals("", prefs.getString("apiNftToken", null))
        assertEquals("", prefs.getString("nftCode", null))
        // The backend now refuses the old token, so logout revoked it server-side and did not just
        // forget it locally.
        assertFalse(checkNftToken(token))
    }

    @Test
    fun warningsFollowNetworkAndLocationAndCancelOnlyCloses() {
        val home = TestSupport.openHome()
        TestSupport.network(false)
        val offline = confirm(home)
        assertEquals(home.getString(R.string.logout_warning_nointernet_dialog), TestSupport.message(offline))
        // The negative button only dismisses the dialog: no spinner and no logout.
        offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(offline.isShowing)
        assertEquals(View.GONE, home.findViewById<View>(R.id.loadingContainer).visibility)

        // The network is still off here, yet the location message is expected, so the location
        // condition takes priority over the offline one when the text is chosen.
        TestSupport.location(false)
        assertEquals(home.getString(R.string.logout_warning_location_error_dialog), TestSupport.message(confirm(home)))
        // None of the dialogs in this test logged out: the activity is still open and the code is
        // still stored.
        assertFalse(home.isFinishing)
        assertEquals("VX2024A", prefs.getString("nftCode", null))
    }
}
