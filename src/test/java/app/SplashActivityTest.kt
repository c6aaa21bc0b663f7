/*
 * Covers SplashActivity's routing. With a stored token and the network on, it either opens
 * MainActivity after loading the session or opens LoginActivity when there is no token or the
 * backend refuses it. It also checks the side effects of an accepted token: the server time
 * offset, the session data, and a wiped steps table. When offline, the splash shows
 * networkCheckDialog instead of routing, and the dialog's buttons retry or close.
 */
package app

import android.content.DialogInterface
import android.os.Looper
import app.api.checkNftToken
import app.config.AppConfig
import app.storage.prefs
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.data.AppDatabase
import com.veltemex.m2eapp.data.SessionStore
import com.veltemex.m2eapp.ui.activities.LoginActivity
import com.veltemex.m2eapp.ui.activities.MainActivity
import com.veltemex.m2eapp.ui.activities.SplashActivity
import common.saveStepsLocally
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Seeds prefs with the given token and code "VX2024B" before building, then waits until the
     * splash finishes. Every routed case ends that way.
     */
    private fun start(token: String): SplashActivity {
        TestSupport.network(true)
        prefs.edit().clear().putString("apiNftToken", token).putString("nftCode", "VX2024B").commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.waitFor { splash.isFinishing }
        return splash
    }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call returns the
     * next start, or null when none is left.
     */
    private fun started(splash: SplashActivity) = shadowOf(splash).nextStartedActivity.component?.className

    @Test
    fun withoutTokenStartEndsOnLogin() {
        // An empty stored token goes straight to login.
        assertEquals(LoginActivity::class.java.name, started(start("")))
    }

    @Test
    fun acceptedTokenWipesRoomSetsTimeAndOpensHome() {
        TestSupport.network(true)
        val context = RuntimeEnvironment.getApplication()
        thread { saveStepsLocally(context, 5, 1.0, 2.0, 3, "2026-01-01") }.join()
        AppConfig.SERVER_TIME_OFFSET = 5000
        val token = TestSupport.token("VX2024B")

        val splash = start(token)

        assertEquals(MainActivity::class.java.name, started(splash))
        assertTrue(abs(AppConfig.SERVER_TIME_OFFSET) < 5)
        assertEquals("VX2024B", AppConfig.LOGGED_IN_NFT_CODE)
        // The token from prefs becomes the active API token.
        assertEquals(token, AppConfig.accessToken())
        assertEquals("Velte Walker", AppConfig.LOGGED_IN_NFT_DATA!!.getString("name"))
        // The tier at index 1 ends at 20 in the backend's data for this code.
        assertEquals(20, SessionStore.tiers.getJSONObject(1).getInt("end"))
        AppDatabase.getInstance(context).openHelper.readableDatabase.query("SELECT COUNT(*) FROM steps").use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
    }

    @Test
    fun refusedTokenOpensLogin() {
        // Confirms the backend refuses the string, so the login route below comes from that
        // refusal and not from a missing token.
        assertFalse(checkNftToken("not-a-token"))
        assertEquals(LoginActivity::class.java.name, started(start("not-a-token")))
    }

    @Test
    fun offlineDialogRetriesAndCloses() {
        TestSupport.network(false)
        // Offline, building the splash shows the dialog and does not route.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = splash.networkCheckDialog!!
        assertTrue(dialog.isShowing)

        // Retrying while still offline only shows the toast; the dialog stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(splash.getString(R.string.no_internet_connection_upper), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        TestSupport.network(true)
        // Prefs are emptied, so the successful retry finds no token and goes to login.
        prefs.edit().clear().commit()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Checked without idling: the dialog is dismissed and the field nulled synchronously
        // inside the click.
        assertFalse(dialog.isShowing)
        assertNull(splash.networkCheckDialog)
        TestSupport.waitFor { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, started(splash))

        TestSupport.network(false)
        val other = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val closing = other.networkCheckDialog!!
        // The negative button also closes the dialog and clears the field.
        closing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(closing.isShowing)
        assertNull(other.networkCheckDialog)
    }
}
