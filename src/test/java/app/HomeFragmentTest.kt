/*
 * Robolectric tests that open MainActivity with HomeFragment against the backend through
 * TestSupport. They click buttons, post EventBus events, answer dialogs and then check texts,
 * progress bars, dialogs and the service intents that were started. Each test grants the three
 * permissions first and denies one where a branch needs it. Work posted on the main looper runs
 * only when idle is called, so clicks and dialog presses idle straight after.
 */
package app

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.storage.prefs
import app.ui.history.HistoryAdapter
import app.ui.home.HomeFragment
import app.uri.ContentUriLoader
import app.uri.HttpUriLoader
import com.bumptech.glide.Glide
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.data.SessionStore
import com.veltemex.m2eapp.events.DailySuccessEvent
import com.veltemex.m2eapp.events.InternetConnectionErrorEvent
import com.veltemex.m2eapp.events.PassingNextDayEvent
import com.veltemex.m2eapp.events.PermissionErrorEvent
import com.veltemex.m2eapp.events.StepCounterErrorEvent
import com.veltemex.m2eapp.events.StepSensorNullEvent
import com.veltemex.m2eapp.events.StepsChangeEvent
import com.veltemex.m2eapp.events.UpdateStepsEvent
import com.veltemex.m2eapp.services.StepCounterService
import com.veltemex.m2eapp.ui.activities.MainActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric simulates the Android framework on the JVM, with a paused main looper that holds
 * posted work until it is idled.
 */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    /**
     * The shadow of this application records started services and permission grants.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var home: MainActivity
    /**
     * Read afresh on each use, because openHome replaces home, and this assumes HomeFragment is
     * the activity's first fragment.
     */
    private val fragment get() = home.supportFragmentManager.fragments[0] as HomeFragment

    @Before
    fun grant() {
        // isRunning is static, so without this reset it would carry over from an earlier test.
        StepCounterService.isRunning = false
        shadowOf(app).grantPermissions(
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    /**
     * text, visibility and bar read views of the current home activity by id.
     */
    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
    private fun visibility(id: Int) = home.findViewById<View>(id).visibility
    private fun bar(id: Int) = home.findViewById<ProgressBar>(id)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) = home.findViewById<View>(id).performClick().also { idle() }
    /**
     * getLatestDialog gives the most recently shown dialog even after it is dismissed, so
     * isShowing is checked where that matters.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks a dialog button chosen by its DialogInterface constant, then runs the queued work.
     */
    private fun press(dialog: AlertDialog, which: Int) = dialog.getButton(which).performClick().also { idle() }

    @Test
    fun openShowsStatsTierHistoryFooterAndPhoto() {
        // A first open with VX2024B comes before the post, and the second open loads stats that
        // include the posted steps.
        TestSupport.openHome("VX2024B")
        // Sends 1000 steps, two coordinates and the current Unix seconds, and the answer's
        // data.today is the distance the screen must then show.
        val sent = TestSupport.post("/api/v1/data/stepcounter", "1000", "13.4", "52.5", "${System.currentTimeMillis() / 1000}")
        val today = sent.getJSONObject("data").getDouble("today")
        home = TestSupport.openHome("VX2024B")

        assertEquals("Velte Walker ", text(R.id.textViewNftName))
        // This account's goal is 8 km, so the bar maximum is 800. A today of 0.615 km would read
        // "0.61 / 8 KM" with progress 61, because toInt truncates 61.5.
        assertEquals("%.2f / 8 KM".format(today), text(R.id.textViewTodayProgressBarDistance))
        assertEquals(800, bar(R.id.progressBarTodayDistance).max)
        assertEquals((today * 100).toInt(), bar(R.id.progressBarTodayDistance).progress)
        assertEquals("TIER 1", text(R.id.textViewTierProgressLabel))
        // Tier 1 here ends at 5 km, which is 500 in hundredths.
        assertEquals(500, bar(R.id.progressBarTierDistance).max)
        val adapter = home.findViewById<RecyclerView>(R.id.recyclerViewHomeHistory).adapter as HistoryAdapter
        // This account has one history day, and the first row starts selected.
        assertEquals(1, adapter.itemCount)
        assertEquals(0, adapter.selectedPosition)
        // The current UTC time down to the hour, e.g. "2026-12-01 15". Its first ten characters
        // give the day and its last two the hour.
        val utc = SimpleDateFormat("yyyy-MM-dd HH", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        // Re-formatted in the default locale, e.g. "01 Dec 2026", and the screen shows it in upper
        // case.
        val day = SimpleDateFormat("dd MMM yyyy").format(SimpleDateFormat("yyyy-MM-dd").parse(utc.take(10))!!)
        assertEquals("%.2f KM".format(today), text(R.id.textViewFooterTodayDistance))
        assertEquals(day.uppercase(), text(R.id.textViewFooterTodayDate))
        // Counts whole hours to UTC midnight, so at 15:xx UTC it reads "9 HOURS LEFT FOR DAILY
        // RESET".
        assertEquals("${24 - utc.takeLast(2).toInt()} HOURS LEFT FOR DAILY RESET", text(R.id.textViewTodayProgressBarTimeLeft))
        // Glide loads the photo asynchronously, so the test waits for a drawable instead of
        // asserting at once.
        TestSupport.waitFor { home.findViewById<ImageView>(R.id.imageViewNftPhoto).drawable != null }

        // VX2024C has no history, so the list is empty and the footer shows 0.00 KM with today's
        // date.
        home = TestSupport.openHome("VX2024C")
        assertEquals(0, (home.findViewById<RecyclerView>(R.id.recyclerViewHomeHistory).adapter as HistoryAdapter).itemCount)
        assertEquals("0.00 KM", text(R.id.textViewFooterTodayDistance))
        assertEquals(day.uppercase(), text(R.id.textViewFooterTodayDate))
    }

    @Test
    fun photoLoadersAreRegisteredWithGlide() {
        val registry = Glide.get(app).registry
        // An http Uri must resolve to at least one HttpUriLoader among the loaders registered at
        // setup.
        assertTrue(registry.getModelLoaders(Uri.parse("http://127.0.0.1/images/nft.png")).any { it is HttpUriLoader<*> })
        // A PNG copied into the cache directory gives a file Uri, read from stubs/backend relative
        // to the working directory.
        val file = File(app.cacheDir, "nft.png").apply { writeBytes(File("stubs/backend/nft.png").readBytes()) }
        assertTrue(registry.getModelLoaders(Uri.fromFile(file)).any { it is ContentUriLoader<*> })
        // The activity gives Glide.with a live host to tie the request to.
        home = TestSupport.openHome()
        // Asks for a 32 by 32 target, and the decoded drawable is then expected to be 32 wide.
        val photo = Glide.with(home).load(Uri.fromFile(file)).submit(32, 32)
        TestSupport.waitFor { photo.isDone }
        assertEquals(32, photo.get().intrinsicWidth)
    }

    @Test
    fun tappingADayMovesTheHighlightAndFooter() {
        home = TestSupport.openHome()
        val recycler = home.findViewById<RecyclerView>(R.id.recyclerViewHomeHistory)
        val adapter = recycler.adapter as HistoryAdapter
        // Two goal days first, so that every row's holder carries the goal border when it is reused.
        fragment.historyItems.clear()
        // 10 km meets the 10 km goal, so these rows draw the #00FFA3 border.
        repeat(2) { fragment.historyItems.add(JSONObject().put("date", "2026-11-30").put("km", 10.0)) }
        adapter.notifyDataSetChanged()
        idle()
        // Reads a row's bottom border colour, and the cast holds only while that background is a
        // ColorDrawable.
        val border = { position: Int -> (recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.viewBottomBorder).background as ColorDrawable).color }
        assertEquals(Color.parseColor("#00FFA3"), border(0))
        // 4.25 and 1.0 km are both under the goal, so both borders must go back to the footer
        // colour even in holders that drew green before.
        fragment.historyItems.clear()
        fragment.historyItems.add(JSONObject().put("date", "2026-12-01").put("km", 4.25))
        fragment.historyItems.add(JSONObject().put("date", "2026-12-02").put("km", 1.0))
        // The last row's footer value comes from todayDistance, not from its stored km.
        fragment.todayDistance = 2.5
        // Selection starts on row 1 so that the click on row 0 visibly moves it.
        adapter.selectedPosition = 1
        adapter.notifyDataSetChanged()
        idle()
        assertEquals(listOf(home.getColor(R.color.footer), home.getColor(R.color.footer)), listOf(border(0), border(1)))

        // The click selects row 0 and puts its km and date into the footer, so "2026-12-01"
        // becomes "01 DEC 2026".
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertEquals(0, adapter.selectedPosition)
        assertEquals("4.25 KM", text(R.id.textViewFooterTodayDistance))
        assertEquals("01 DEC 2026", text(R.id.textViewFooterTodayDate))
        val selectedBg = { position: Int -> recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.imageViewSelectedBg).visibility }
        // Only the selected row shows the highlight background.
        assertEquals(View.VISIBLE, selectedBg(0))
        assertEquals(View.GONE, selectedBg(1))

        // A step update while another day is selected leaves the footer on that day's 4.25 km.
        EventBus.getDefault().post(StepsChangeEvent(3.0, 9.0))
        assertEquals("4.25 KM", text(R.id.textViewFooterTodayDistance))

        // Selecting the last row shows today's 3.0 km from the event, not its stored 1.0.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals("3.00 KM", text(R.id.textViewFooterTodayDistance))
        assertEquals("02 DEC 2026", text(R.id.textViewFooterTodayDate))
    }

    @Test
    fun startWithEverythingGrantedStartsTheServiceInTheForeground() {
        home = TestSupport.openHome()
        // With every permission granted and today below the goal, start swaps the buttons and
        // starts the service.
        click(R.id.btnStart)
        assertEquals(View.GONE, visibility(R.id.btnStart))
        assertEquals(View.VISIBLE, visibility(R.id.btnStop))
        // The service intent arrives asynchronously, so the test polls for it.
        TestSupport.waitFor { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals("startStepCounter", intent.action)
        assertEquals(StepCounterService::class.java.name, intent.component?.className)
    }

    @Test
    fun startFollowsTheGoalAndPermissionBranches() {
        home = TestSupport.openHome()
        // Today at the 10 km goal makes start show the goal dialog, which reads "10 / 10 ".
        fragment.todayDistance = SessionStore.dailyLimit.toDouble()
        click(R.id.btnStart)
        assertEquals("10 / 10 ", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textViewPercent).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        // Back under the goal, so later clicks reach the permission checks.
        fragment.todayDistance = 0.0

        // With activity recognition denied, the click requests only that permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        click(R.id.btnStart)
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(home).lastRequestedPermission.requestedPermissions.single())
        // Once the never-ask flag is stored, the same click shows the explanation dialog instead
        // of a request.
        prefs.edit().putBoolean("NEVERASK_ACTIVITY_RECOGNITION", true).commit()
        click(R.id.btnStart)
        assertEquals(home.getString(R.string.activity_recognition_not_allowed_message), TestSupport.message(dialog()))
        dialog().dismiss()

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Denying fine location alone is enough, since both location permissions are required.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(R.id.btnStart)
        val location = dialog()
        assertEquals(home.getString(R.string.location_permission_message), TestSupport.message(location))
        // Confirming the explanation requests ACCESS_FINE_LOCATION, and the request is kept so it
        // can be answered later.
        press(location, DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        click(R.id.btnStart)
        val declined = dialog()
        // A second click brings the same dialog back, and declining closes it.
        press(declined, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(declined.isShowing)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permissions are granted but location is switched off, so the disabled message shows,
        // start stays visible and no service starts.
        TestSupport.location(false)
        click(R.id.btnStart)
        assertEquals(home.getString(R.string.location_service_disabled_message), TestSupport.message(dialog()))
        assertEquals(View.VISIBLE, visibility(R.id.btnStart))
        assertNull(shadowOf(app).peekNextStartedService())

        // The location grant starts the service with the screen's distances.
        fragment.todayDistance = 2.5
        fragment.totalDistance = 7.5
        // Delivers the saved request code back with PERMISSION_GRANTED, as the system would after
        // the user allows it.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals("startStepCounter", shadowOf(app).nextStartedService.action)
        // The service's static fields take the fragment's 2.5 and 7.5, compared with zero
        // tolerance.
        assertEquals(2.5, StepCounterService.todaySteps, 0.0)
        assertEquals(7.5, StepCounterService.totalSteps, 0.0)
    }

    /**
     * Makes ActivityManager list StepCounterService as running, so the stop path finds a service
     * to stop.
     */
    private fun markServiceRunning() {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(app, StepCounterService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    /**
     * A stop sends a stopService intent with send_steps set to true and swaps the buttons back to
     * start.
     */
    private fun assertStopAsked() {
        val intent = shadowOf(app).nextStartedService
        assertEquals("stopService", intent.action)
        assertTrue(intent.getBooleanExtra("send_steps", false))
        assertEquals(View.VISIBLE, visibility(R.id.btnStart))
        assertEquals(View.GONE, visibility(R.id.btnStop))
    }

    @Test
    fun stopAsksTheServiceToStopOnlineOrAfterTheOfflineConfirm() {
        home = TestSupport.openHome()
        markServiceRunning()
        // Clears the services started while opening, so the next intent read is the stop.
        shadowOf(app).clearStartedServices()
        // The buttons are put in the counting state by hand instead of by starting the service.
        home.findViewById<View>(R.id.btnStart).visibility = View.GONE
        home.findViewById<View>(R.id.btnStop).visibility = View.VISIBLE
        click(R.id.btnStop)
        assertStopAsked()

        home.findViewById<View>(R.id.btnStart).visibility = View.GONE
        home.findViewById<View>(R.id.btnStop).visibility = View.VISIBLE
        // Offline, stop first asks for confirmation and shows the message that steps were not
        // sent.
        TestSupport.network(false)
        click(R.id.btnStop)
        val cancel = dialog()
        assertEquals(home.getString(R.string.not_send_steps_error_no_internet_connection_on_stop), TestSupport.message(cancel))
        // The negative answer cancels, so no intent is sent and stop stays visible.
        press(cancel, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(cancel.isShowing)
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(View.VISIBLE, visibility(R.id.btnStop))
        click(R.id.btnStop)
        // The positive answer stops anyway, with the same intent and button swap as the online
        // stop.
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertStopAsked()
    }

    @Test
    fun stepEventsMoveTheBarsAndTheGoalComesBeforeTheTier() {
        home = TestSupport.openHome()
        // With a 10 km goal and a 10 km tier end, 1.5 km today and 3.0 km total put the bars at
        // 150 and 300.
        EventBus.getDefault().post(StepsChangeEvent(1.5, 3.0))
        assertEquals("1.50 / 10 KM", text(R.id.textViewTodayProgressBarDistance))
        assertEquals(150, bar(R.id.progressBarTodayDistance).progress)
        assertEquals("1.50 KM", text(R.id.textViewFooterTodayDistance))
        assertEquals("3.00 / 10 KM", text(R.id.textViewProgressBarTierDistance))
        assertEquals(300, bar(R.id.progressBarTierDistance).progress)
        // UpdateStepsEvent moves the today text in the same way.
        EventBus.getDefault().post(UpdateStepsEvent(2.0, 4.0))
        assertEquals("2.00 / 10 KM", text(R.id.textViewTodayProgressBarDistance))

        // 10 km meets the goal, so the goal dialog shows first and the label stays TIER 1 although
        // the 12 km total is past the tier's 10 km end.
        EventBus.getDefault().post(StepsChangeEvent(10.0, 12.0))
        val success = ShadowDialog.getLatestDialog()
        assertNotNull(success.findViewById<View>(R.id.textViewPercent))
        assertEquals("TIER 1", text(R.id.textViewTierProgressLabel))
        // Closing the goal dialog brings the multiplier dialog for the tier just passed, reading
        // 1.0 and 1.5, and the label moves to TIER 2.
        success.findViewById<View>(R.id.imageViewClose).performClick()
        idle()
        assertFalse(success.isShowing)
        val multiplier = ShadowDialog.getLatestDialog()
        assertTrue(multiplier.isShowing)
        assertEquals("1.0 ", multiplier.findViewById<TextView>(R.id.textViewMultiplierValue).text.toString())
        assertEquals("1.5 ", multiplier.findViewById<TextView>(R.id.textViewCurrentMultiplier).text.toString())
        assertEquals("TIER 2", text(R.id.textViewTierProgressLabel))
    }

    @Test
    fun tierStaysAtItsEndAndMovesPastIt() {
        home = TestSupport.openHome()
        // A total exactly at the 10 km tier end stays in TIER 1 but already brings the tier
        // dialog.
        EventBus.getDefault().post(StepsChangeEvent(0.5, 10.0))
        assertEquals("TIER 1", text(R.id.textViewTierProgressLabel))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        // 10.5 km is just past that end, so the label becomes TIER 2, whose end is 25 km.
        EventBus.getDefault().post(StepsChangeEvent(0.5, 10.5))
        assertEquals("TIER 2", text(R.id.textViewTierProgressLabel))
        assertEquals("10.50 / 25 KM", text(R.id.textViewProgressBarTierDistance))

        // The next tier's dialog shows that tier's values, not those of the first dialog.
        EventBus.getDefault().post(StepsChangeEvent(0.5, 30.0))
        // 30 km passes the 25 km end, and this dialog reads 1.5 and 2.0 where tier 1's read 1.0
        // and 1.5.
        val next = ShadowDialog.getLatestDialog()
        assertTrue(next.isShowing)
        assertEquals("1.5 ", next.findViewById<TextView>(R.id.textViewMultiplierValue).text.toString())
        assertEquals("2.0 ", next.findViewById<TextView>(R.id.textViewCurrentMultiplier).text.toString())
        next.dismiss()

        // Past the last tier's end the dialog comes once, not again on each later update.
        EventBus.getDefault().post(StepsChangeEvent(0.5, 50.5))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        // 50.6 km brings no new dialog, so the latest one is still the dismissed one.
        EventBus.getDefault().post(StepsChangeEvent(0.5, 50.6))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun serviceErrorsShowTheirDialogsAndTheStartButtonWhenAsked() {
        home = TestSupport.openHome()
        // Puts the buttons in the counting state before each event, so a restored start button can
        // be seen.
        val showStop = {
            home.findViewById<View>(R.id.btnStart).visibility = View.GONE
            home.findViewById<View>(R.id.btnStop).visibility = View.VISIBLE
        }
        showStop()
        // showStartButton defaults to false, so the message shows and stop stays visible.
        EventBus.getDefault().post(StepCounterErrorEvent("Invalid data"))
        assertEquals("Invalid data", TestSupport.message(dialog()))
        assertEquals(View.VISIBLE, visibility(R.id.btnStop))

        TestSupport.network(false)
        // The arguments are showStartButton then showDialog, and both are true here.
        EventBus.getDefault().post(InternetConnectionErrorEvent(true, true))
        assertEquals(home.getString(R.string.not_send_steps_error_no_internet_connection), TestSupport.message(dialog()))
        assertEquals(View.VISIBLE, visibility(R.id.btnStart))

        showStop()
        EventBus.getDefault().post(StepSensorNullEvent(true))
        assertEquals(home.getString(R.string.step_sensor_is_not_available_on_your_device), TestSupport.message(dialog()))
        assertEquals(View.VISIBLE, visibility(R.id.btnStart))

        showStop()
        // With no message given, the location-disabled text is shown.
        EventBus.getDefault().post(PermissionErrorEvent(true, true))
        assertEquals(home.getString(R.string.location_service_disabled_message), TestSupport.message(dialog()))
        assertEquals(View.VISIBLE, visibility(R.id.btnStart))

        showStop()
        // The goal dialog shows and start comes back.
        EventBus.getDefault().post(DailySuccessEvent(true, true))
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.textViewPercent))
        assertEquals(View.VISIBLE, visibility(R.id.btnStart))
    }

    @Test
    fun nextDayReloadsTheStats() {
        home = TestSupport.openHome("VX2024B")
        // Zeroes the shown distances, so the footer can match only after a reload.
        EventBus.getDefault().post(StepsChangeEvent(0.0, 0.0))
        // Steps posted after opening exist only in the server's stats until PassingNextDayEvent
        // makes the fragment load them again.
        val sent = TestSupport.post("/api/v1/data/stepcounter", "100", "13.4", "52.5", "${System.currentTimeMillis() / 1000}")
        val expected = "%.2f KM".format(sent.getJSONObject("data").getDouble("today"))
        EventBus.getDefault().post(PassingNextDayEvent(true))
        // The reload is asynchronous, so the test polls until the footer shows the server's today.
        TestSupport.waitFor { text(R.id.textViewFooterTodayDistance) == expected }
    }
}
