/*
 * Runs StepCounterService under Robolectric with a shadow step sensor, a shadow location manager
 * and the backend that TestSupport points at. Each test feeds cumulative counter readings and
 * checks the EventBus events, the stop requests, the database rows and the backend's stats total.
 * The test instance registers itself on the default EventBus, so record collects every posted
 * event. setUp seeds a token, a daily limit of 10, zeroed static counters, granted permissions,
 * enabled providers and a fix. A send is gated by two Date fields, which the tests push into the
 * past by reflection so that a check becomes due without real waiting. Work that happens on
 * service threads is awaited through TestSupport.waitFor.
 */
package app

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import app.api.Api
import app.config.AppConfig
import com.veltemex.m2eapp.data.AppDatabase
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
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import utils.currentDate

@RunWith(RobolectricTestRunner::class)
class StepCounterServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters, so the shadow is resolved again on each use.
     */
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Events may be appended from service threads while the test thread scans the list, hence a
     * copy-on-write list.
     */
    private val events = CopyOnWriteArrayList<Any>()

    /**
     * EventBus matches subscribers by the event's type hierarchy, so a parameter of type Any
     * receives every event posted.
     */
    @Subscribe
    fun record(event: Any) {
        events += event
    }

    @Before
    fun setUp() {
        TestSupport.network(true)
        AppConfig.setApiToken(TestSupport.token("VX2024A"))
        SessionStore.dailyLimit = 10
        // These counters are static, so they would otherwise carry values over from an earlier
        // test.
        StepCounterService.todaySteps = 0.0
        StepCounterService.totalSteps = 0.0
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        TestSupport.location(true)
        fix(52.5, 13.4)
        // Lists StepCounterService among ActivityManager's running services, so any
        // running-service lookup finds it.
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, StepCounterService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        // tearDown unregisters, so an old test instance never keeps collecting events from later
        // tests.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
    }

    private fun fix(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        // Delivers the fix through the shadow as if the GPS provider had reported it.
        locations.simulateLocation(location)
    }

    private fun intent(action: String) = Intent(app, StepCounterService::class.java).setAction(action)

    private fun start(withSensor: Boolean = true): StepCounterService {
        // The sensor must exist before create(), when the service looks it up.
        if (withSensor) sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        return Robolectric.buildService(StepCounterService::class.java, intent("startStepCounter")).create().startCommand(0, 1).get()
    }

    private fun step(count: Int) {
        val counter = app.getSystemService(SensorManager::class.java).getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // Values are cumulative counter readings, so tests pass rising totals and the service
        // works with differences.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(count.toFloat())).build())
    }

    /** Moves one of the service's clocks (the 60 s check or the 15 s throttle) back by these seconds. */
    private fun backdate(service: StepCounterService, field: String, seconds: Long) {
        val clock = StepCounterService::class.java.getDeclaredField(field)
        clock.isAccessible = true
        // The time is measured from utils.currentDate(), and the field is written on the live
        // service instance.
        clock.set(service, Date(currentDate().time - seconds * 1000))
    }

    private fun makeDue(service: StepCounterService) {
        // 61 and 16 seconds are one second past the 60 s check and the 15 s throttle, so both are
        // due.
        backdate(service, "lastLocationCheckTime", 61)
        backdate(service, "lastSendTime", 16)
    }

    /**
     * reified allows the `is T` check; the first matching event is returned, so earlier events of
     * that type take precedence.
     */
    private inline fun <reified T> waitForEvent(): T {
        TestSupport.waitFor { events.any { it is T } }
        return events.first { it is T } as T
    }

    private fun stopAsked(sendSteps: Boolean) {
        // The service stops itself by starting an intent with action "stopService".
        TestSupport.waitFor { shadowOf(app).peekNextStartedService() != null }
        val stop = shadowOf(app).nextStartedService
        assertEquals("stopService", stop.action)
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(sendSteps, stop.getBooleanExtra("send_steps", !sendSteps))
    }

    /**
     * Reads the running total from the backend's stats endpoint.
     */
    private fun total() = Api.fetch(SessionStore.statsUrl).getJSONObject("data").getDouble("total")

    private fun savedRows(): List<Pair<Int, String>> =
        AppDatabase.getInstance(app).openHelper.readableDatabase.query("SELECT steps, date FROM steps").use {
            // The sequence ends when moveToNext() returns false, yielding all rows as (steps,
            // date) pairs.
            generateSequence { if (it.moveToNext()) it.getInt(0) to it.getString(1) else null }.toList()
        }

    @Test
    fun startGoesToTheForegroundAndListensToTheStepCounter() {
        val service = start()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(StepCounterService.isRunning)
        assertFalse(sensors.getListeners().isEmpty())
    }

    @Test
    fun withoutAStepSensorTheServiceStopsItself() {
        start(withSensor = false)
        assertTrue(waitForEvent<StepSensorNullEvent>().showStartButton)
        stopAsked(sendSteps = false)
    }

    @Test
    fun firstReadingIsTheBaselineAndEventsComePastTenSteps() {
        StepCounterService.todaySteps = 1.0
        StepCounterService.totalSteps = 5.0
        start()
        // 1000 only sets the baseline, and 1010 is ten steps with no event; 1011 is eleven, so
        // each gets 1.0 + 11 × 0.0007 and 5.0 + 11 × 0.0007.
        step(1000)
        step(1010)
        assertTrue(events.isEmpty())
        step(1011)
        val change = waitForEvent<StepsChangeEvent>()
        assertEquals(1.0 + 11 * 0.0007, change.today, 1e-9)
        assertEquals(5.0 + 11 * 0.0007, change.total, 1e-9)
    }

    @Test
    fun aDueCheckSendsTheStepsAndMovesTheBaseline() {
        val service = start()
        step(1000)
        val before = total()
        makeDue(service)
        // 100 steps past the baseline at 0.0007 each add 0.07 to the backend total. The service
        // then adopts that total and moves both the baseline and lastStepsSent to 1100.
        step(1100)
        TestSupport.waitFor { events.any { it is StepsChangeEvent } && !service.isSending }
        assertEquals(before + 0.07, total(), 1e-6)
        assertEquals(total(), StepCounterService.totalSteps, 1e-9)
        assertEquals(1100, service.baseSteps)
        assertEquals(1100, service.lastStepsSent)

        // Only the location clock is made due; lastSendTime is still fresh from the last answer,
        // so the 1200 reading is not sent.
        backdate(service, "lastLocationCheckTime", 61)
        step(1200)
        TestSupport.waitFor { !service.isSending }
        assertEquals("throttled: sent within 15 s of the last answer", 1100, service.lastStepsSent)
    }

    @Test
    fun reachingTheDailyLimitStopsTheService() {
        // With a limit of 0, the first due check already reaches it.
        SessionStore.dailyLimit = 0
        val service = start()
        step(1000)
        makeDue(service)
        step(1020)
        val success = waitForEvent<DailySuccessEvent>()
        assertTrue(success.showDialog && success.showStartButton)
        stopAsked(sendSteps = false)
    }

    @Test
    fun aRefusedSendReportsTheBackendsError() {
        // The backend answers this token with "Unauthorized". Unlike the connection failures
        // below, this refusal writes no 20-step row.
        AppConfig.setApiToken("refused")
        val service = start()
        step(1000)
        makeDue(service)
        step(1020)
        assertEquals("Unauthorized", waitForEvent<StepCounterErrorEvent>().message)
        assertFalse(savedRows().any { it.first == 20 })
    }

    @Test
    fun offlineTimedOutOrRefusedStepsAreKeptLocally() {
        // Matches the UTC yyyy-MM-dd text the test expects in the date column.
        val today = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val service = start()
        step(1000)
        TestSupport.network(false)
        makeDue(service)
        // Offline: 1033 − 1000 = 33 is saved as today's row, notification 1227 is posted and the
        // service keeps running.
        step(1033)
        assertFalse(waitForEvent<InternetConnectionErrorEvent>().showStartButton)
        TestSupport.waitFor { savedRows().contains(33 to today) }
        TestSupport.waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1227) != null }
        assertTrue(StepCounterService.isRunning)

        // Binds a free port and never answers, so the request times out. The failed offline send
        // moved the baseline to 1033, so 1077 saves 44.
        ServerSocket(0).use { silent ->
            TestSupport.network(true)
            AppConfig.BASE_URL = "http://127.0.0.1:${silent.localPort}"
            makeDue(service)
            step(1077)
            TestSupport.waitFor { savedRows().contains(44 to today) }
        }

        // The timed-out send must finish before the next one can start.
        TestSupport.waitFor { !service.isSending }
        // The socket is closed at once, so the connection is refused; 1100 − 1077 = 23 is saved.
        AppConfig.BASE_URL = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        makeDue(service)
        step(1100)
        TestSupport.waitFor { savedRows().contains(23 to today) }
    }

    @Test
    fun locationOffOrNoFixStopsWithoutSending() {
        val service = start()
        step(1000)
        // Location off: the service stops without sending, so lastStepsSent keeps the baseline
        // value of 1000.
        TestSupport.location(false)
        makeDue(service)
        step(1050)
        assertTrue(waitForEvent<PermissionErrorEvent>().showStartButton)
        stopAsked(sendSteps = false)
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1227))
        assertEquals(1000, service.lastStepsSent)

        events.clear()
        TestSupport.location(true)
        val other = start()
        // A second instance sees a fix at 0,0 and treats it as no fix: the error event has a null
        // message.
        fix(0.0, 0.0)
        step(2000)
        makeDue(other)
        step(2050)
        assertNull(waitForEvent<PermissionErrorEvent>().message)
        stopAsked(sendSteps = false)
    }

    @Test
    fun aDayChangeSendsAndStartsTheNextDay() {
        val service = start()
        step(1000)
        // Pushing the location clock back a full day makes the check see a new day. The five steps
        // are sent even though they are below the ten-step event threshold.
        backdate(service, "lastLocationCheckTime", 24 * 3600)
        backdate(service, "lastSendTime", 16)
        step(1005)
        assertTrue(waitForEvent<PassingNextDayEvent>().isNextDay)
        TestSupport.waitFor { !service.isSending }
        assertEquals(1005, service.lastStepsSent)

        // Unsent steps at a day change start the new day as a distance, not as their count.
        events.clear()
        backdate(service, "lastLocationCheckTime", 24 * 3600)
        backdate(service, "lastSendTime", 16)
        // 1025 − 1005 = 20 steps: as a count, 20 would exceed the limit of 10, but as 20 × 0.0007
        // = 0.014 it stays below.
        step(1025)
        assertTrue(waitForEvent<StepsChangeEvent>().today < SessionStore.dailyLimit)
    }

    @Test
    fun actionsSendNowReportTheStepsAndStop() {
        // The controller is kept so later intents reach the same instance; the sensor is added
        // before create().
        val controller = Robolectric.buildService(StepCounterService::class.java, intent("startStepCounter"))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        val service = controller.create().startCommand(0, 1).get()
        step(1000)
        step(1030)
        controller.withIntent(intent("sendUpdateStepsEventToView")).startCommand(0, 2)
        // 30 steps since the 1000 baseline give 30 × 0.0007.
        assertEquals(30 * 0.0007, waitForEvent<UpdateStepsEvent>().today, 1e-9)

        // Even with checkLastSend set to false, the 15 s throttle still applies, so nothing is
        // sent until lastSendTime is backdated.
        controller.withIntent(intent("sendDatas").putExtra("checkLastSend", false)).startCommand(0, 3)
        TestSupport.waitFor { !service.isSending }
        assertEquals("throttled", 1000, service.lastStepsSent)
        backdate(service, "lastSendTime", 16)
        controller.withIntent(intent("sendDatas").putExtra("checkLastSend", false)).startCommand(0, 4)
        TestSupport.waitFor { service.lastStepsSent == 1030 && !service.isSending }

        step(1040)
        backdate(service, "lastSendTime", 16)
        // With send_steps false, the 1040 reading is not sent, so lastStepsSent stays at 1030 and
        // the service stops itself.
        controller.withIntent(intent("stopService").putExtra("send_steps", false)).startCommand(0, 5)
        TestSupport.waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals(1030, service.lastStepsSent)
        assertFalse(StepCounterService.isRunning)
    }
}
