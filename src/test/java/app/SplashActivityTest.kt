package app

import app.storage.prefs
import com.veltemex.m2eapp.ui.activities.LoginActivity
import com.veltemex.m2eapp.ui.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun withoutTokenStartEndsOnLogin() {
        TestSupport.network(true)
        prefs.edit().clear().commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.waitFor { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }
}
