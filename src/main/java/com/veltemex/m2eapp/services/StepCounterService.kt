/*
 * Runs as a foreground Android service that listens to the hardware cumulative step counter and
 * periodically reports the steps taken since the last report, with the device location, to a
 * backend. onStartCommand must first receive "startStepCounter", which starts the foreground
 * notification, registers sensorListener and creates the LocationTracker; other actions only send,
 * publish or stop. Each sensor reading updates the shared counters stepCount, lastStepsSent,
 * baseSteps and lastNotifiedSteps. About every 60 seconds, or at a day change, it checks location
 * and launches sendSteps on the IO scope. sendSteps encrypts the difference, posts it, and on
 * success takes today and total figures from the server into the companion fields, saving the
 * difference locally when it cannot confirm the send. Results and errors go out as EventBus events
 * and notifications, and the isSending flag keeps the sensor and "sendDatas" paths from starting a
 * second send while one is in flight.
 */
package com.veltemex.m2eapp.services

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.ui.activities.MainActivity
import common.fetchStepTotals
import common.firebaseAnalyticWrapper
import common.saveStepsLocally
import app.config.AppConfig
import app.crypto.CryptoUtils
import com.veltemex.m2eapp.data.SessionStore
import com.veltemex.m2eapp.events.DailySuccessEvent
import com.veltemex.m2eapp.events.InternetConnectionErrorEvent
import com.veltemex.m2eapp.events.PassingNextDayEvent
import com.veltemex.m2eapp.events.PermissionErrorEvent
import com.veltemex.m2eapp.events.StepCounterErrorEvent
import com.veltemex.m2eapp.events.StepSensorNullEvent
import com.veltemex.m2eapp.events.StepsChangeEvent
import com.veltemex.m2eapp.events.UpdateStepsEvent
import helpers.LocationTracker
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import utils.currentDate
import utils.dayOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * One instance owns the sensor registration and the step counters; the companion fields keep the
 * latest server figures and the running flag outside the instance.
 */
class StepCounterService : Service() {

    /**
     * Null until "startStepCounter" runs; the safe calls then give 0.0 coordinates, which the send
     * paths treat as having no location fix.
     */
    var locationTracker: LocationTracker? = null
    /**
     * Coordinates of the latest fix; 0.0 in either one counts as no fix, and both are sent and
     * saved with each step difference.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * sendSteps runs here because it makes a blocking OkHttp execute() call and reads the response
     * body.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Set before a send is launched and cleared on every return path of sendSteps through its
     * finally block; the sensor and "sendDatas" paths do not start a send while it is true.
     */
    var isSending = false

    /**
     * Raw value of the latest TYPE_STEP_COUNTER event, which counts steps since the device booted,
     * so only differences between readings carry meaning.
     */
    var stepCount = 0
    /**
     * Counter value at which the last send began; the next send reports stepCount minus this
     * value.
     */
    var lastStepsSent = 0
    /**
     * Counter value at the last send the server confirmed; steps above it are shown as unconfirmed
     * distance on top of the server figures.
     */
    var baseSteps: Int = 0
    /**
     * Counter value when StepsChangeEvent was last posted, used to post it only after more than 10
     * new steps.
     */
    var lastNotifiedSteps = 0

    val channelId = "com.veltemex.m2eapp.ANDROID"
    /**
     * Foreground notification id; showInfoNotification uses a different fixed id, so info messages
     * never replace the ongoing notification.
     */
    val foregroundNotificationId = 178

    private var sensorManager: SensorManager? = null

    /**
     * -100 marks that no reading has arrived yet; the step counter never reports a negative value,
     * so the first real reading always sets the baselines.
     */
    var sensorBaseline = -100

    companion object {
        /**
         * Values from the server, scaled as 0.0007 per step where the service computes them
         * itself.
         */
        var todaySteps: Double = 0.0
        var totalSteps: Double = 0.0
        var isRunning: Boolean = false

        /**
         * Finds this service among running services by class name and, if present, delivers a
         * "stopService" action to it instead of stopping it directly, so the instance can send its
         * last steps first; when not running, nothing happens.
         */
        fun stopServiceIfRunning(context: Context, sendSteps: Boolean) {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val isServiceRunning =
                manager.getRunningServices(Int.MAX_VALUE).any() {
                    if (StepCounterService::class.java.name == it.service.className) {
                        return@any true
                    }
                    return@any false
                }

            if (isServiceRunning) {
                val intent = Intent(context, StepCounterService::class.java)
                intent.action = "stopService"
                intent.putExtra("send_steps", sendSteps)
                // startService on a running service only calls its onStartCommand with this
                // intent; it does not create a second instance.
                context.startService(intent)
            }
        }
    }

    /**
     * Called on each counter change. It sets baselines on the first reading, runs the location
     * check and send when due, resets the day's figures at a day change, and posts throttled
     * progress updates.
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null) {
                return
            }

            // The counter comes as a float in values[0]; truncating it to Int keeps the whole
            // steps.
            stepCount = event.values[0].toInt()

            // On the first reading all four counters take the same value, so the first send and
            // the first unconfirmed distance both start from a difference of 0.
            if (sensorBaseline == -100) {
                sensorBaseline = stepCount
                baseSteps = stepCount
                lastStepsSent = stepCount
                lastNotifiedSteps = stepCount
            }

            var isNextDay = false

            // A day change is detected when the day of the last location check differs from
            // today's, e.g. a check on one evening and a reading after midnight.
            if (
                dayOf(lastLocationCheckTime) != dayOf(
                    currentDate()
                )
            ) {
                isNextDay = true
            }

            val isCheckDue = isLocationCheckDue() || isNextDay

            // isSending being true skips the check, so lastLocationCheckTime stays put until a
            // reading arrives after the pending send ends.
            if (isCheckDue && !isSending) {
                isSending = true

                // The check time advances here and at a day change. The 60-second interval and the
                // day comparison above both count from here.
                lastLocationCheckTime = currentDate()

                // Location counts as enabled if either the GPS or the network provider is on; any
                // exception counts as disabled.
                val isLocationEnabled = try {
                    val locationManager =
                        applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                } catch (e: Exception) {
                    Timber.e(e)
                    false
                }
                // With location off the service stops without a final send, and the return skips
                // the day-change and progress logic for this reading.
                if (!isLocationEnabled) {
                    isSending = false

                    firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                        "service_location_error_stop",
                        null
                    )

                    showInfoNotification(
                        getString(R.string.notificaiton_stopped_service_because_of_location_service_title),
                        getString(R.string.notificaiton_stopped_service_because_of_location_service_message)
                    )
                    EventBus.getDefault()
                        .post(
                            PermissionErrorEvent(
                                true,
                                true
                            )
                        )
                    stopServiceIfRunning(applicationContext, false)
                    return
                } else {
                    // Refreshes the tracker before reading it; the coordinates read right after
                    // may still be the earlier fix, depending on the tracker.
                    locationTracker?.updateLocation(applicationContext)

                    latitude = locationTracker?.getLatitude() ?: 0.0
                    longitude = locationTracker?.getLongitude() ?: 0.0

                    // Both coordinates must be non-zero, so a fix exactly on the equator or the
                    // prime meridian counts as missing.
                    if (latitude != 0.0 && longitude != 0.0) {
                        // The reading is captured before the launch, while lastStepsSent is read
                        // only when the coroutine runs.
                        val steps = stepCount
                        scope.launch {
                            sendSteps(
                                steps,
                                lastStepsSent,
                                false
                            )

                            // Runs after sendSteps returns, so an offline device both saves the
                            // steps locally inside sendSteps and shows the error here.
                            val cm =
                                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val networkInfo: NetworkCapabilities? =
                                cm.getNetworkCapabilities(cm.activeNetwork)

                            // A connection is assumed when the active network has a cellular,
                            // Wi-Fi or Ethernet transport; other transports count as offline.
                            val isConnectedToInternet =
                                networkInfo != null && (networkInfo.hasTransport(
                                    NetworkCapabilities.TRANSPORT_CELLULAR
                                ) || networkInfo.hasTransport(
                                    NetworkCapabilities.TRANSPORT_WIFI
                                ) || networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))

                            if (!isConnectedToInternet) {
                                val message =
                                    getString(R.string.not_send_steps_error_no_internet_connection)

                                EventBus.getDefault()
                                    .post(InternetConnectionErrorEvent(false, true))
                                showInfoNotification(getString(R.string.gami_error_upper), message)
                            }
                        }
                    } else {
                        // A missing fix takes the same stop path as disabled location.
                        isSending = false

                        firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                            "service_location_error_stop",
                            null
                        )

                        showInfoNotification(
                            getString(R.string.notificaiton_stopped_service_because_of_location_service_title),
                            getString(R.string.notificaiton_stopped_service_because_of_location_service_message)
                        )
                        EventBus.getDefault()
                            .post(
                                PermissionErrorEvent(
                                    true,
                                    true
                                )
                            )
                        stopServiceIfRunning(applicationContext, false)
                        return
                    }
                }
            }

            // Runs on day-change readings even when a send was already in flight and no check was
            // made.
            if (isNextDay) {

                firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                    "service_passing_next_day",
                    null
                )
                Timber.d("StepCounterService : Gün geçişi oldu ${dayOf(lastLocationCheckTime)} > ${dayOf(currentDate())}")
                // Moved here too, for a pending send kept the check above from moving it; else
                // every reading until that send ends would start the new day again.
                lastLocationCheckTime = currentDate()
                // Today's figure starts over; totalSteps is left as it is.
                todaySteps = 0.0

                if (isCheckDue) {
                    // After a day change, today starts from the distance of the steps not yet
                    // sent, not from zero.
                    val diff = stepCount - lastStepsSent
                    // For example stepCount 5,200 and lastStepsSent 5,000 give a diff of 200 and
                    // todaySteps 0.14.
                    todaySteps = 0.0007 * diff
                }
                EventBus.getDefault()
                    .post(
                        PassingNextDayEvent(
                            true
                        )
                    )
            }

            // The comparison is strict: 10 new steps post nothing, and the 11th posts and moves
            // lastNotifiedSteps to the current reading.
            if (stepCount - lastNotifiedSteps > 10) {
                lastNotifiedSteps = stepCount
                // For example stepCount 10,500 with baseSteps 10,000 adds 0.0007 × 500 = 0.35 to
                // both the today and total figures.
                val unconfirmedDistance = 0.0007 * (stepCount - baseSteps)
                EventBus.getDefault()
                    .post(
                        StepsChangeEvent(
                            todaySteps + unconfirmedDistance,
                            totalSteps + unconfirmedDistance
                        )
                    )
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    /**
     * onBind returns this binder; LocalBinder declares no members.
     */
    private val binder: IBinder = LocalBinder()

    /**
     * Starts at creation time, so canSendSteps blocks sends for the first 15 seconds; after that
     * it moves only when the server answers.
     */
    private var lastSendTime = currentDate()

    /**
     * Sends the step difference with the location to the backend.
     * Without a connection, or after any failure before the server confirmed the send, the data is
     * stored locally.
     */
    private suspend fun sendSteps(steps: Int, lastStepsSent: Int, checkLocation: Boolean) {
        // Also covers the "stopService" path, which calls this method without setting the flag
        // first.
        isSending = true
        // At most one send per 15 seconds; a refused send returns without touching lastStepsSent,
        // so its steps stay in the next difference.
        if (!canSendSteps()) {
            isSending = false
            return
        }

        // Any failure not handled inside is logged and swallowed here, and finally still clears
        // isSending.
        try {
            // steps farkını al
            val diff = steps - lastStepsSent
            // steps değerini lastStepsSent'e aktar
            this.lastStepsSent = steps

            // A difference of 0 or less sends nothing, yet lastStepsSent has already moved to
            // steps.
            val isStepsStop = diff < 1

            // if diffirence of steps less than 1 finish request
            if (isStepsStop) {
                isSending = false
                return
            }

            // Whole seconds since the epoch, shifted by AppConfig.SERVER_TIME_OFFSET. For example
            // 12,345,678 ms becomes 12,345 before the offset is added.
            val currentTimeInSeconds = (java.util.Date().time / 1000).toInt() + AppConfig.SERVER_TIME_OFFSET

            // Only the "stopService" path passes true; the other paths refresh the location before
            // launching.
            if (checkLocation) {
                locationTracker?.updateLocation(applicationContext)

                latitude = locationTracker?.getLatitude() ?: 0.0
                longitude = locationTracker?.getLongitude() ?: 0.0
            }

            // Last 16 hex characters of a hash over the fields joined without separators; for
            // example diff 120, longitude 29.0, latitude 41.0 and time 1000 hash the string
            // "12029.041.01000". The result goes both into the encrypt call and in front of the
            // ciphertext.
            val encryptionCheck =
                CryptoUtils.toHex(
                    CryptoUtils.hash(
                        (diff.toString() + longitude + latitude + currentTimeInSeconds).toString()
                    )
                ).takeLast(16)

            // Comma-separated in the order difference, longitude, latitude, time, unlike the hash
            // input, which has no commas.
            val data =
                "$diff,$longitude,$latitude,$currentTimeInSeconds"

            val encryptedString =
                CryptoUtils.encrypt(
                    data,
                    AppConfig.encryptionKey(),
                    encryptionCheck
                )

            val datas = JSONObject()
            // The request body has one field, the 16-character check value followed directly by
            // the encrypted text.
            datas.put("data", encryptionCheck + encryptedString)

            // These flags record the outcome so the code after the try can decide on
            // notifications, events and local saving.
            var responseMessage = ""
            var hasResponse = false
            var isSuccess = false
            var saveLocally = false

            try {
                val cm =
                    applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo: NetworkCapabilities? =
                    cm.getNetworkCapabilities(cm.activeNetwork)

                val isConnectedToInternet =
                    networkInfo != null && (networkInfo.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) || networkInfo.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    ) || networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))

                if (isConnectedToInternet) {
                    // A new client is built for every send.
                    val clientBuilder = OkHttpClient.Builder()
                    val client = clientBuilder.build()

                    val MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
                    val requestBody = datas.toString().toRequestBody(MEDIA_TYPE)

                    val request =
                        Request.Builder()
                            .header("Authorization", "Bearer ${AppConfig.accessToken()}")
                            .url("${AppConfig.BASE_URL}/api/v1/data/stepcounter")
                            .post(requestBody)
                            .build()

                    val response = client.newCall(request).execute()

                    // The body can be read only once, so it is kept as a string for parsing.
                    val body = response.body?.string()

                    // Set as soon as any response arrives, including error statuses, so
                    // lastSendTime moves and the 15-second limit applies after failed sends too.
                    hasResponse = true

                    // A null or non-JSON body throws here. The general catch below takes it and
                    // saves the steps locally.
                    val responseJson = JSONObject(body)

                    // Only status 200 counts as success; other 2xx codes are handled as errors.
                    isSuccess = response.isSuccessful && response.code == 200

                    // request success
                    if (isSuccess) {
                        // Server figures replace the values the service has; a missing data, today
                        // or total field throws into the catch below.
                        todaySteps = responseJson
                            .getJSONObject("data")
                            .getDouble("today")
                        totalSteps = responseJson.getJSONObject("data")
                            .getDouble("total")

                        // Moving baseSteps to the sent reading sets the unconfirmed distance back
                        // to 0 at this point.
                        this.baseSteps = steps
                    } else {

                        firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                            "service_send_steps_error_${response.code}",
                            null
                        )
                        // Error text comes from the "error" field of the JSON body, or stays empty
                        // when that field is absent.
                        responseMessage = responseJson.optString("error", "")

                    }
                } else {
                    saveLocally = true
                }
            } catch (e: SocketTimeoutException) {
                Timber.e(e)
                responseMessage = e.message.toString()
                saveLocally = true
            } catch (e: UnknownHostException) {
                Timber.e(e)
                responseMessage = e.message.toString()
                saveLocally = true
            } catch (e: Exception) {
                Timber.e(e)
                responseMessage = e.message.toString()
                // lastStepsSent has already moved past these steps: keep them unless the server
                // confirmed the send.
                saveLocally = !isSuccess
            }

            // An empty message, from a missing error field or an exception without one, falls back
            // to the generic unknown-error text.
            if (responseMessage.equals("")) {
                responseMessage = getString(R.string.unknown_error)
            }

            if (hasResponse) {
                // Formats now as UTC wall-clock text and parses it back in the device time zone;
                // for example 15:00 local on a UTC+3 device becomes a Date reading 12:00 local.
                // isLocationCheckDue and canSendSteps compute their current time in the same way.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }

                val serverTime =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                        sdf.format(Date())
                    )
                lastSendTime = serverTime

                if (isSuccess) {
                    // Reaching the daily limit posts DailySuccessEvent and asks the service to
                    // stop without a final send; the totals below are still fetched.
                    if (todaySteps >= SessionStore.dailyLimit) {
                        EventBus.getDefault()
                            .post(
                                DailySuccessEvent(
                                    true,
                                    true
                                )
                            )
                        stopServiceIfRunning(applicationContext, false)
                    }

                    // A non-null result replaces both figures again and posts them; a null result
                    // keeps the values from the send response.
                    fetchStepTotals(
                        applicationContext
                    )?.let {
                        todaySteps = it.getJSONObject("data").getDouble("today")

                        totalSteps = it.getJSONObject("data").getDouble("total")

                        EventBus.getDefault()
                            .post(
                                StepsChangeEvent(
                                    todaySteps,
                                    totalSteps
                                )
                            )
                    }

                } else {

                    // Any response that is not a success reports its message both as an event and
                    // as an analytics event.
                    EventBus.getDefault()
                        .post(
                            StepCounterErrorEvent(
                                responseMessage
                            )
                        )

                    val bundle = Bundle()
                    bundle.putString("error_message", responseMessage)
                    firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                        "service_send_steps_error",
                        bundle
                    )
                }
            }

            // The saved record has the same difference, coordinates and timestamp as the payload,
            // plus the UTC calendar date as yyyy-MM-dd.
            if (saveLocally) {

                val sdf = SimpleDateFormat("yyyy-MM-dd").apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                saveStepsLocally(
                    applicationContext,
                    diff,
                    latitude,
                    longitude,
                    currentTimeInSeconds,
                    sdf.format(Date())
                )
            }
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            isSending = false
        }
    }

    /**
     * Starts at creation time, so the first check falls due 60 seconds after the service starts
     * unless the day changes first.
     */
    private var lastLocationCheckTime = currentDate()

    /**
     * Compares whole elapsed seconds since the last location check with 60; 59,999 ms truncates to
     * 59 and is not yet due.
     */
    private fun isLocationCheckDue(): Boolean {

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val serverTime =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdf.format(Date()))

        if (((serverTime.time - lastLocationCheckTime.time) / 1000) >= 60) {
            // Mesafe son konum gönderme süresi 60 sanineden büyük ise adıma gönder

            return true
        }

        return false
    }

    /**
     * Same elapsed-seconds test as isLocationCheckDue, with 15 seconds since the last server
     * response.
     */
    private fun canSendSteps(): Boolean {

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val serverTime =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdf.format(Date()))

        if (((serverTime.time - lastSendTime.time) / 1000) >= 15) {
            return true
        }

        return false
    }

    /**
     * Handles four action strings; a null intent or any other action does nothing but return.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "startStepCounter" -> {
                // The sensor manager is assigned only here, so the listener is registered, and
                // later unregistered, only after this action.
                sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                // Devices without a step counter return null, handled after the notification is
                // shown.
                val sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

                val notificationIntent = Intent(this, MainActivity::class.java)
                notificationIntent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Android 12 and later require a mutability flag on a PendingIntent, so
                // FLAG_IMMUTABLE is set there.
                val pendingIntent: PendingIntent =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getActivity(
                            this, 0,
                            notificationIntent, PendingIntent.FLAG_IMMUTABLE
                        )
                    } else {
                        PendingIntent.getActivity(
                            this, 0,
                            notificationIntent, 0
                        )
                    }

                var builder: Notification.Builder? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    try {
                        // The channel has lights, vibration and sound turned off for the ongoing
                        // notification.
                        val notificationChannel =
                            NotificationChannel(
                                channelId,
                                "Notification Channel",
                                NotificationManager.IMPORTANCE_DEFAULT
                            )

                        notificationChannel.enableLights(false)
                        notificationChannel.enableVibration(false)
                        notificationChannel.setSound(null, null)

                        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .createNotificationChannel(
                                notificationChannel
                            )

                        builder = Notification.Builder(this, channelId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    builder = Notification.Builder(this)
                }
                builder!!.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                // Setters chain on the same builder; the last setDefaults call, DEFAULT_ALL, is
                // the value the notification keeps.
                builder.setVibrate(longArrayOf(0))
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            resources,
                            R.mipmap.ic_launcher_round
                        )
                    )
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.service_notification_desc))
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                val notification = builder.build()
                // Runs before the sensor check, so the missing-sensor stop path also runs with the
                // service already in the foreground.
                startForeground(foregroundNotificationId, notification)

                // Without a step counter the service reports the error and asks itself to stop
                // without sending.
                if (sensor == null) {
                    firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                        "service_stepsensor_null_error",
                        null
                    )

                    EventBus.getDefault()
                        .post(StepSensorNullEvent(true))
                    stopServiceIfRunning(applicationContext, false)
                    return START_NOT_STICKY
                }

                // From here on sensorListener receives counter updates until onDestroy unregisters
                // it.
                sensorManager?.registerListener(
                    sensorListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )

                // A new tracker is created on each start action and asked for a location right
                // away.
                locationTracker = LocationTracker()
                locationTracker?.updateLocation(applicationContext)

                isRunning = true
            }
            "stopService" -> {
                // Runs on the IO scope so the final send can block before the service stops.
                scope.launch {

                    // A missing extra counts as true, so a plain "stopService" intent sends the
                    // remaining steps.
                    val isSendLastSteps = intent.getBooleanExtra("send_steps", true)

                    if (isSendLastSteps) {
                        // Passing true refreshes the location inside sendSteps; the final send
                        // still obeys the 15-second limit and the minimum difference of 1.
                        sendSteps(
                            stepCount,
                            lastStepsSent,
                            true
                        )
                    }

                    // Stopping happens on the main thread only after the send has returned;
                    // onDestroy then unregisters the sensor listener.
                    withContext(Dispatchers.Main) {
                        isRunning = false
                        stopForeground(true)
                        stopSelf()
                    }
                }
            }
            "sendUpdateStepsEventToView" -> {
                // Uses the same unconfirmed-distance formula as the sensor listener, posted as
                // UpdateStepsEvent on request instead of by step count.
                val unconfirmedDistance = 0.0007 * (stepCount - baseSteps)
                EventBus.getDefault()
                    .post(UpdateStepsEvent(todaySteps + unconfirmedDistance, totalSteps + unconfirmedDistance))
            }
            "sendDatas" -> {
                // Passing false skips the 60-second check and sends whenever no send is in flight.
                val checkBefore = intent.getBooleanExtra("checkLastSend", true)

                if ((!checkBefore || isLocationCheckDue()) && !isSending) {

                    val isLocationEnabled = try {
                        val locationManager =
                            applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    } catch (e: Exception) {
                        Timber.e(e)
                        false
                    }

                    // Unlike the sensor path, disabled location or a missing fix here ends
                    // silently without stopping the service.
                    if (isLocationEnabled) {
                        locationTracker?.updateLocation(applicationContext)

                        latitude = locationTracker?.getLatitude() ?: 0.0
                        longitude = locationTracker?.getLongitude() ?: 0.0

                        if (latitude != 0.0 && longitude != 0.0) {
                            val cm =
                                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val networkInfo: NetworkCapabilities? =
                                cm.getNetworkCapabilities(cm.activeNetwork)

                            val isConnectedToInternet =
                                networkInfo != null && (networkInfo.hasTransport(
                                    NetworkCapabilities.TRANSPORT_CELLULAR
                                ) || networkInfo.hasTransport(
                                    NetworkCapabilities.TRANSPORT_WIFI
                                ) || networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))

                            if (isConnectedToInternet) {
                                // Set before launching, as on the sensor path, so no other send
                                // starts with the same lastStepsSent.
                                isSending = true
                                scope.launch {
                                    sendSteps(
                                        stepCount,
                                        lastStepsSent,
                                        false
                                    )
                                }
                            } else {
                                // Offline, no send is launched, so nothing is saved locally on
                                // this path.
                                val message =
                                    getString(R.string.not_send_steps_error_no_internet_connection)

                                EventBus.getDefault()
                                    .post(InternetConnectionErrorEvent(false, true))
                                showInfoNotification(getString(R.string.gami_error_upper), message)
                            }
                        }
                    }
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    /**
     * Shows a tappable notification that opens MainActivity on its own info channel, with
     * vibration on, and removes itself when tapped.
     */
    private fun showInfoNotification(title: String, message: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
        val contentIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags)
        var builder: Notification.Builder? = null

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val notificationChannel = NotificationChannel(
                    "${channelId}_info",
                    "Info Notification Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
                )

                notificationChannel.enableLights(false)
                notificationChannel.enableVibration(true)

                notificationManager.createNotificationChannel(notificationChannel)

                builder =
                    Notification.Builder(this, "${channelId}_info")
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        } else builder = Notification.Builder(this)
        // If channel creation failed the builder stays null and no notification is shown.
        if (builder != null) {
            builder!!.setPriority(Notification.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
            val notification = builder!!.build()
            // A fixed id, so each new info notification replaces the previous one.
            val finalNotificationId = 1227
            notificationManager.notify(finalNotificationId, notification)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Clears the running flag and stops sensor updates; coroutines already launched on the scope
     * are left running.
     */
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        sensorManager?.unregisterListener(sensorListener)
    }

    inner class LocalBinder : Binder()
}
