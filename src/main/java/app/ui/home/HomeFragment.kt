/*
 * Shows a home screen that tracks distance for a step counter: today's distance against a daily
 * limit, total distance against the current tier, a horizontal history list with a footer, and
 * Start and Stop controls for StepCounterService. When the view is created it checks the activity
 * recognition permission and then fetches stats on an IO coroutine through getStats. getStats
 * stores the today and total distances, fills the views on the main thread, and then runs
 * updateTierProgress and checkDailyGoal in that order. After that, the step events from EventBus
 * replace the two distances, repeat the goal check and redraw the progress bars. The fragment is
 * registered with EventBus from attach to detach, and most dialogs are kept in fields and reused
 * or rebuilt so that repeated events do not stack copies.
 */
package app.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.veltemex.m2eapp.R
import com.veltemex.m2eapp.data.SessionStore
import com.veltemex.m2eapp.databinding.DialogMultiplierBinding
import com.veltemex.m2eapp.databinding.HomeBinding
import com.veltemex.m2eapp.events.DailySuccessEvent
import com.veltemex.m2eapp.events.InternetConnectionErrorEvent
import com.veltemex.m2eapp.events.PassingNextDayEvent
import com.veltemex.m2eapp.events.PermissionErrorEvent
import com.veltemex.m2eapp.events.StepCounterErrorEvent
import com.veltemex.m2eapp.events.StepSensorNullEvent
import com.veltemex.m2eapp.events.StepsChangeEvent
import com.veltemex.m2eapp.events.UpdateStepsEvent
import com.veltemex.m2eapp.services.StepCounterService
import app.api.Api
import app.splash.ConnectionClickListener
import app.splash.DialogKeyListener
import app.splash.NetworkRetryClickListener
import app.storage.prefs
import app.ui.history.HistoryAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class HomeFragment : Fragment() {

    /**
     * Assigned in onCreateView. Any view method that reads it before then throws, because the
     * property is lateinit.
     */
    lateinit var binding: HomeBinding
    /**
     * Holds the last stats fetch launched by onViewCreated or onPassingNextDay. Each launch
     * overwrites the reference.
     */
    private var coroutineJob: Job? = null
    /**
     * Holds the 'data' object of the last stats response. updateTierProgress does nothing while
     * this is null, so tier state only appears after a successful fetch.
     */
    private var statsJson: JSONObject? = null
    /**
     * Set by updateTierProgress to the first tier in SessionStore.tiers whose end is at or above
     * totalDistance. It keeps its previous value, null at first, when the total is past every
     * tier's end.
     */
    private var currentTierJson: JSONObject? = null
    // The tier whose reached dialog was shown last. Past the last tier's end, currentTierJson
    // cannot move on, so this keeps that tier's dialog from coming back on every update.
    private var reachedTierJson: JSONObject? = null
    /**
     * getStats fills the two distances, and each step event then replaces them. The progress bars
     * show them multiplied by 100.
     */
    @JvmField var todayDistance: Double = 0.0
    var totalDistance: Double = 0.0
    /**
     * Built once by showDailySuccessDialog and reused on every later call.
     */
    @JvmField var dailySuccessDialog: AlertDialog? = null
    /**
     * Rebuilt on every showMultiplierDialog call, and the previous dialog is dismissed first.
     */
    @JvmField var multiplierDialog: AlertDialog? = null
    /**
     * Built by showPermissionDialog without being shown. showPermissionError later sets its
     * message and shows it.
     */
    private var permissionDialog: AlertDialog? = null
    /**
     * Created on the first showErrorDialog call and then reused with a new title and message.
     * onResume hides it once a network transport is available.
     */
    private var errorDialog: AlertDialog? = null

    /**
     * Runs the stats fetches off the main thread. Because it is cancelled in onDestroy, any
     * coroutine still running in it stops as well.
     */
    val ioScope = CoroutineScope(Dispatchers.IO)
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * The same list instance is handed to HistoryAdapter. getStats therefore refills it in place
     * and notifies the adapter instead of replacing the list.
     */
    @JvmField val historyItems: MutableList<JSONObject> = mutableListOf()
    /**
     * Registered while the fragment is constructed, because the Activity Result API requires
     * registration before the fragment is created. The callback receives true when the permission
     * is granted.
     */
    val activityRecognitionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (!it) {
                // Remember the refusal so that the user is sent to the settings next time
                prefs.edit().putBoolean(
                    "NEVERASK_ACTIVITY_RECOGNITION",
                    true
                ).apply()

                // The settings dialog explains the refusal at once. showPermissionError builds
                // that dialog first if it does not exist yet.
                showPermissionError(getString(R.string.activity_recognition_not_allowed_message))
            }
        }
    /**
     * The service is started only when the location permission result is positive. On refusal, the
     * dialog's Allow button launches this request again, so the user can retry.
     */
    @JvmField val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                // Permission is granted, start counting steps
                StepCounterService.todaySteps = todayDistance
                StepCounterService.totalSteps = totalDistance
                val serviceIntent = Intent(requireContext(), StepCounterService::class.java)
                serviceIntent.action = "startStepCounter"
                ContextCompat.startForegroundService(requireContext(), serviceIntent)
                binding.btnStart.visibility = View.GONE
                binding.btnStop.visibility = View.VISIBLE
            } else {
                binding.btnStart.visibility = View.VISIBLE
                binding.btnStop.visibility = View.GONE

                // Show error
                showLocationPermissionDialog()
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Timber.d("$TAG >> onAttach")
        // Registered here and unregistered in onDetach. The Subscribe handlers below can therefore
        // be called at any time while the fragment is attached.
        EventBus.getDefault().register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = layoutInflater.inflate(R.layout.fragment_home, null, false)
        binding = HomeBinding.bind(view)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("$TAG >> onDestroy")
        // Pending stats requests and other work of this fragment end with it.
        ioScope.cancel()
    }

    override fun onDetach() {
        super.onDetach()
        Timber.d("$TAG >> onDetach")
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
        Timber.d("$TAG >> onPause")
    }

    override fun onResume() {
        super.onResume()
        Timber.d("$TAG >> onResume")

        // requireActivity below throws when there is no activity, so resume stops early in that
        // case.
        if (activity == null) {
            return
        }

        // Check if service is running
        val activityManager =
            requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only StepCounterService's class name is matched against the services that the system
        // reports as running.
        val isRunning = activityManager.getRunningServices(Integer.MAX_VALUE)
            .any { StepCounterService::class.java.name == it.service.className }
        if (isRunning) {
            // Send update steps event to Fragment
            val serviceIntent = Intent(requireContext(), StepCounterService::class.java)
            // This is sent only when the service is already running, so the startService call
            // delivers the action to a live service rather than launching counting.
            serviceIntent.action = "sendUpdateStepsEventToView"
            requireContext().startService(serviceIntent)
        }

        // Error
        if (errorDialog != null && activity != null && isAdded) {
            // A showing error dialog is hidden once a cellular, Wi-Fi or Ethernet transport is
            // present. With no active network, or any other transport, the dialog stays up.
            if (errorDialog?.isShowing == true) {
                val connectivityManager =
                    requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val network = connectivityManager.activeNetwork
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                if (networkCapabilities != null && (networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    )
                            || networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    )
                            || networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET
                    ))
                ) {
                    errorDialog?.hide()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Timber.d("$TAG >> onSaveInstanceState")
    }

    override fun onStart() {
        super.onStart()
        Timber.d("$TAG >> onStart")
    }

    override fun onStop() {
        super.onStop()
        Timber.d("$TAG >> onStop")
    }

    @SuppressLint("HardwareIds", "NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity != null) {
            Settings.Secure.getString(
                requireContext().applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }

        if (activity != null) {
            // Android 10 or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Check if user allows activity recognition
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.ACTIVITY_RECOGNITION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Check if the permission is checked to never ask again then show instructions to go to settings
                    if (prefs.getBoolean("NEVERASK_ACTIVITY_RECOGNITION", false)) {
                        showPermissionError(getString(R.string.activity_recognition_not_allowed_message))
                    }
                    // Otherwise ask for permission
                    else {
                        activityRecognitionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                    }
                }
            }


        }


        // Init views
        binding.loadingContainer.visibility = View.GONE
        // Builds the permission dialog without showing it, so a later showPermissionError call
        // only replaces its message and shows it.
        run {
            val permissionErrorMessage =
                getString(R.string.activity_recognition_not_allowed_message)
            showPermissionDialog(permissionErrorMessage)
        }
        // Sets the hours-left label once here. The step events refresh it afterwards.
        updateResetCountdown()

        // Init history RecyclerView
        binding.recyclerViewHomeHistory.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // The host activity is cast to AppCompatActivity, so it must be one.
        binding.recyclerViewHomeHistory.adapter = HistoryAdapter(
            activity as AppCompatActivity,
            historyItems,
            HistoryUpdateCallback(this)
        )

        // Update UI based on Service status
        if (StepCounterService.isRunning) {
            binding.btnStart.visibility = View.GONE
            binding.btnStop.visibility = View.VISIBLE
        }

        // Listeners
        binding.btnStart.setOnClickListener(HomeClickListener(this, 0))
        binding.btnStop.setOnClickListener(NetworkRetryClickListener(this, 1))
        binding.btnLogout.setOnClickListener(ConnectionClickListener(this, 1))

        // Get Stats
        coroutineJob = ioScope.launch(block = {
            try {
                withContext(Dispatchers.Main) {
                    // Update UI
                    binding.loadingContainer.visibility = View.VISIBLE
                }

                getStats()
                withContext(Dispatchers.Main) {
                    // Update UI
                    binding.loadingContainer.visibility = View.GONE
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        })


    }

    /**
     * The daily limit is checked first. Once todayDistance reaches SessionStore.dailyLimit, the
     * success dialog shows and the tier check is skipped for this call. For example, with a limit
     * of 5, a today value of 5.0 returns true at once even if a tier end was also passed, while
     * 4.9 falls through to checkTierReached. The result is true when either goal is met.
     */
    fun checkDailyGoal(): Boolean {
        if (todayDistance >= SessionStore.dailyLimit) {
            showDailySuccessDialog()
            return true
        }
        return checkTierReached()
    }

    /**
     * Compares totalDistance to the current tier's end. For example, with tiers ending at 10 and
     * 50, the first tier current and a total of 10.5, the check passes and json keeps the first
     * tier. updateTierProgress then moves currentTierJson to the second tier, and the dialog shows
     * the first tier's multiplier beside the second's. A JSON error is logged and the method
     * returns false.
     */
    fun checkTierReached(): Boolean {
        if (currentTierJson != null) {
            try {
                if (totalDistance >= currentTierJson!!.getDouble("end")) {
                    // Captured before updateTierProgress can replace currentTierJson, so both the
                    // dialog and reachedTierJson refer to the tier whose end was passed.
                    val json = currentTierJson!!

                    updateTierProgress()

                    if (json !== reachedTierJson) {
                        reachedTierJson = json
                        showMultiplierDialog(json)
                    }
                    return true
                }

            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        return false
    }

    /**
     * Fetches the stats endpoint on the coroutine's thread and stores the today and total
     * distances there. It then switches to the main thread to fill the views, and skips the view
     * work when the fragment is no longer added. Any exception, whether from the request or a
     * missing JSON key, is logged and stops the update at that point.
     */
    suspend fun getStats() {
        try {
            val response = Api.fetch(SessionStore.statsUrl)
            // A response without a 'data' object throws here, before either distance changes.
            statsJson = response.getJSONObject("data")
            statsJson?.let {
                val today = it.getDouble("today")
                val total = it.getDouble("total")
                todayDistance = today
                totalDistance = total
            }
            withContext(Dispatchers.Main) {
                statsJson?.let {
                    if (isAdded) {
                        binding.textViewNftName.text = "${it.getString("name")} "

                        // This text uses the dailyLimit stored before this response arrived.
                        // updateProgressBars, reached through updateTierProgress below, rewrites
                        // the text after the limit is refreshed.
                        binding.textViewTodayProgressBarDistance.text =
                            getString(
                                R.string.home_progressbar_distance,
                                it.getDouble("today"),
                                SessionStore.dailyLimit
                            )

                        Glide.with(this@HomeFragment).load(it.getString("image"))
                            .into(binding.imageViewNftPhoto)

                        // Load history
                        val history = it.getJSONArray("history")
                        historyItems.clear()
                        for (i in 0 until history.length()) {
                            historyItems.add(history.getJSONObject(i))
                        }
                        historyItems.reverse()
                        (binding.recyclerViewHomeHistory.adapter as HistoryAdapter).selectedPosition =
                            historyItems.size - 1
                        binding.recyclerViewHomeHistory.adapter?.notifyDataSetChanged()
                        binding.recyclerViewHomeHistory.scrollToPosition(historyItems.size - 1)

                        // Set footer initial value
                        if (historyItems.size > 0) {
                            // The footer starts on the selected last entry. Without history, it is
                            // built from today's distance and the current UTC day, in the same
                            // yyyy-MM-dd form that updateFooter parses.
                            updateFooter(historyItems.last())
                        } else {
                            statsJson?.let { it ->
                                val data = JSONObject()
                                data.put("km", it.getDouble("today"))
                                val simpleDateFormat =
                                    SimpleDateFormat("yyyy-MM-dd")
                                simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                                val date = simpleDateFormat.format(Date())
                                data.put("date", date)
                                updateFooter(data)
                            }
                        }

                        // The limit is refreshed from the response before the bars are redrawn.
                        // The bar max is scaled by 100 to match the progress value, so a limit of
                        // 5 gives a max of 500 and 3.25 gives a progress of 325.
                        SessionStore.dailyLimit = it.getDouble("dailyLimit").toInt()
                        binding.progressBarTodayDistance.max = (SessionStore.dailyLimit * 100)

                        updateTierProgress()

                        // Check daily goal
                        // Runs after updateTierProgress so the tier check sees the current tier.
                        checkDailyGoal()
                    }
                }
            }

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Only builds the dialog and stores it in permissionDialog; showPermissionError is what shows
     * it. The Settings button opens this app's details page in the system settings, where a
     * refused permission can still be granted.
     */
    fun showPermissionDialog(errorMessage: String?) {
        if (activity != null && isAdded) {
            val title = getString(R.string.permissions_required)
            permissionDialog = AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(errorMessage)
                .setCancelable(true)
                .setPositiveButton(
                    getString(R.string.settings_upper),
                    fun(
                        _: DialogInterface?,
                        _: Int
                    ) {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${requireContext().packageName}")
                            )
                        )
                    }
                )
                .setNegativeButton(getString(R.string.ok_upper)) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .setOnKeyListener(DialogKeyListener())
                .create()
        }
    }

    /**
     * This dialog is not kept in a field, so each refusal builds a new one. It cannot be cancelled
     * by touch and its key listener consumes Back, so the user must choose Allow or Decline. Allow
     * requests ACCESS_FINE_LOCATION again through locationPermissionLauncher.
     */
    fun showLocationPermissionDialog() {
        if (activity != null) {

            val title = getString(R.string.permissions_required)
            val errorMessage = getString(R.string.location_permission_message)
            AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.allow_upper),
                    fun(
                        _: DialogInterface?,
                        _: Int
                    ) {
                        // Try again to get location permission
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                )
                .setNegativeButton(getString(R.string.decline_upper)) { dialog: DialogInterface, _: Int ->
                    dialog.cancel()
                }
                .setOnCancelListener { dialog: DialogInterface ->
                    dialog.dismiss()
                }
                .setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
                .show()
        }
    }

    /**
     * The first call builds the dialog, and later calls reuse it, hiding and reshowing it if it is
     * already up. Repeated goal checks therefore never stack copies. Its text always shows the
     * limit over itself, for example 5 / 5, whatever the value of todayDistance.
     */
    fun showDailySuccessDialog() {
        if (activity != null && isAdded) {
            if (dailySuccessDialog != null) {
                if (dailySuccessDialog?.isShowing == true) {
                    dailySuccessDialog?.hide()
                }
                dailySuccessDialog?.show()
                return
            }

            // Init dialog view
            val dialogView = layoutInflater.inflate(R.layout.dialog_daily_success, null, false)
            // Init views
            with(dialogView) {
                findViewById<View>(R.id.imageViewClose).setOnClickListener { dailySuccessDialog?.cancel() }
                (findViewById<View>(R.id.textViewPercent) as TextView).text =
                    "${SessionStore.dailyLimit} / ${SessionStore.dailyLimit} "
            }

            dailySuccessDialog = AlertDialog.Builder(requireActivity())
                .setView(dialogView)
                .setOnDismissListener(FragmentDismissListener(this))
                .setOnKeyListener { _, keyCode, _ ->
                    // Close the dialog on back press
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dailySuccessDialog?.cancel()
                    }
                    // Returning true for Back marks the key as handled. Any other key falls
                    // through to the default handling.
                    keyCode == KeyEvent.KEYCODE_BACK
                }
                .create()

            // Only the close icon or Back dismisses this dialog. The transparent window background
            // leaves only the custom layout visible.
            dailySuccessDialog?.setCanceledOnTouchOutside(false)
            dailySuccessDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dailySuccessDialog?.show()
        }
    }

    /**
     * multiplierJson is the tier just passed, and currentTierJson is the tier now in effect. The
     * kilometres text uses the current tier's end truncated to an int, so an end of 50.7 shows 50.
     * If currentTierJson is null, the !! throws and the whole dialog is skipped with a logged
     * error.
     */
    fun showMultiplierDialog(multiplierJson: JSONObject) {
        if (activity != null && isAdded) {
            try {
                // Built anew on each call, so it shows multiplierJson and the current tier, not
                // the values of an earlier tier's dialog.
                multiplierDialog?.dismiss()

                // Init dialog view
                val dialogView = DialogMultiplierBinding.inflate(layoutInflater)
                with(dialogView) {
                    imageViewClose.setOnClickListener { multiplierDialog?.cancel() }
                    textViewMultiplierValue.text = "${multiplierJson.getDouble("multiplier")} "
                    textViewCurrentMultiplier.text =
                        "${currentTierJson?.getDouble("multiplier")} "
                    textViewKilometres.text = getString(
                        R.string.dialog_kilometres_needed_to_reach_the_next_tier,
                        currentTierJson!!.getDouble("end").toInt()
                    )
                    statsJson?.let {
                        Glide.with(this@HomeFragment)
                            .load(it.getString("image"))
                            .into(this@HomeFragment.binding.imageViewNftPhoto)
                    }
                }

                // Back is consumed without closing the dialog, so only the close icon cancels it.
                multiplierDialog = AlertDialog.Builder(requireActivity())
                    .setView(dialogView.root)
                    .setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
                    .create()

                multiplierDialog?.setCanceledOnTouchOutside(false)
                multiplierDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                multiplierDialog?.show()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * One AlertDialog is kept for all errors. Its title and message are overwritten on every call,
     * so only the latest error is visible at a time.
     */
    fun showErrorDialog(title: String?, message: String) {
        if (activity != null && isAdded) {
            // Init pending dialog
            if (errorDialog == null) {
                errorDialog = AlertDialog.Builder(requireActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.ok_upper)) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    }
                    .create()
            }

            if (errorDialog?.isShowing == true) {
                errorDialog?.hide()
            }
            errorDialog?.setTitle(title)
            errorDialog?.setMessage(message)
            errorDialog?.show()
        }
    }

    /**
     * Builds the dialog on first use. If the fragment is not added, nothing is built or shown.
     */
    fun showPermissionError(errorMessage: String?) {
        if (activity != null && isAdded) {
            // Show Pending dialog
            if (permissionDialog == null) {
                showPermissionDialog(errorMessage)
            }
            if (permissionDialog?.isShowing == true) {
                permissionDialog?.hide()
            }
            permissionDialog?.setMessage(errorMessage)
            permissionDialog?.show()
        }
    }

    @SuppressLint("DefaultLocale", "SetTextI18n")
    fun updateFooter(historyItem: JSONObject) {
        if (activity != null && isAdded) {
            binding.textViewFooterTodayDistance.text =
                getString(
                    R.string.home_footer_today_distance,
                    historyItem.getDouble("km")
                )

            val dateString = requireActivity().getString(R.string.home_footer_date)
            val dateFormat = SimpleDateFormat("dd MMM yyyy")
            val formatterDate =
                dateFormat.format(SimpleDateFormat("yyyy-MM-dd").parse(historyItem.getString("date")))
            binding.textViewFooterTodayDate.text =
                String.format(dateString, formatterDate).uppercase()
        }
    }

    /**
     * Picks the first tier whose end is at or above totalDistance: ends of 10 and 50 with a total
     * of 12 give the second tier. It then fills the tier label, the tier text and the bar max,
     * scaled by 100 so that an end of 50 gives 5000. Nothing happens until statsJson is set, and
     * when the total passes every end the previous tier stays in place.
     */
    fun updateTierProgress() {
        // Search current tier
        if (statsJson != null) {
            for (i in 0 until SessionStore.tiers.length()) {
                val tier: JSONObject = SessionStore.tiers.getJSONObject(i)
                if (totalDistance <= tier.getInt("end")) {
                    currentTierJson = tier
                    break
                }
            }

            if (isAdded) {
                if (currentTierJson != null) {
                    binding.textViewTierProgressLabel.text =
                        getString(
                            R.string.home_tier_progressbar_title,
                            currentTierJson!!.getInt("tier")
                        )
                    binding.textViewProgressBarTierDistance.text =
                        getString(
                            R.string.home_progressbar_distance,
                            totalDistance,
                            currentTierJson!!.getInt("end")
                        )
                    binding.progressBarTierDistance.max =
                        (currentTierJson!!.getDouble("end") * 100).toInt()
                }

                // Runs even without a current tier, so the daily bar still updates.
                updateProgressBars()
            }
        }
    }


    /**
     * Redraws both bars from todayDistance and totalDistance, each scaled by 100 to match the
     * maxes set elsewhere. The footer distance tracks today's value live only while the selected
     * history item is the last one; with another item selected, the footer keeps that item's
     * value. Any exception is logged and leaves the remaining views unchanged.
     */
    fun updateProgressBars() {
        try {
            // Update Daily progress bar
            binding.textViewTodayProgressBarDistance.text =
                getString(
                    R.string.home_progressbar_distance,
                    todayDistance,
                    SessionStore.dailyLimit
                )
            binding.progressBarTodayDistance.progress = (todayDistance * 100).toInt()

            // Update Footer
            val adapter = binding.recyclerViewHomeHistory.adapter as HistoryAdapter
            if (adapter.selectedPosition == historyItems.size - 1) {
                binding.textViewFooterTodayDistance.text =
                    getString(
                        R.string.home_footer_today_distance,
                        todayDistance
                    )
            }

            // Update Tier progress bar
            binding.textViewProgressBarTierDistance.text =
                getString(
                    R.string.home_progressbar_distance,
                    totalDistance,
                    currentTierJson?.getInt("end") ?: 0
                )
            binding.progressBarTierDistance.progress = (totalDistance * 100).toInt()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    @SuppressLint("StringFormatInvalid")
    fun updateResetCountdown() {
        if (activity == null || !isAdded) {
            return
        }

        val calendar: Calendar = Calendar.getInstance()
        val simpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

        calendar.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
            simpleDateFormat.format(
                Date()
            )
        )
        val hours: Int = 24 - calendar.get(Calendar.HOUR_OF_DAY)
        val text = String.format(
            requireActivity().getString(R.string.time_left_for_daily_reset_upper),
            hours
        )
        binding.textViewTodayProgressBarTimeLeft.text = text
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInternetConnectionError(eventData: InternetConnectionErrorEvent) {
        // Check network availability
        if (isAdded) {
            val connectivityManager =
                requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities != null && (networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                )
                        || networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                )
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            ) {
                return
            }
        }

        // No internet connection
        showErrorDialog(
            getString(R.string.gami_error_upper),
            getString(R.string.not_send_steps_error_no_internet_connection)
        )
        if (eventData.showStartButton) {
            binding.btnStart.visibility = View.VISIBLE
            binding.btnStop.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStepCounterServiceDailySuccess(eventData: DailySuccessEvent) {
        if (!isAdded) {
            return
        }

        // Show daily success dialog
        if (eventData.showDialog) {
            showDailySuccessDialog()
        }

        // Update Start button
        if (eventData.showStartButton) {
            binding.btnStart.visibility = View.VISIBLE
            binding.btnStop.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStepCounterServiceError(eventData: StepCounterErrorEvent) {
        if (!isAdded) {
            return
        }

        // Show error dialog
        showErrorDialog(getString(R.string.gami_error_upper), eventData.message)

        // Update Start button
        if (eventData.showStartButton) {
            binding.btnStart.visibility = View.VISIBLE
            binding.btnStop.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStepCounterServicePermissionError(eventData: PermissionErrorEvent) {
        // Show permission error dialog
        if (eventData.showDialog) {
            val message = if (eventData.message.isNullOrEmpty()) {
                getString(R.string.location_service_disabled_message)
            } else {
                eventData.message
            }

            showPermissionError(message)

        }

        // Update Start button
        if (isAdded && eventData.showStartButton) {
            binding.btnStart.visibility = View.VISIBLE
            binding.btnStop.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStepSensorNullError(eventData: StepSensorNullEvent) {
        if (!isAdded) {
            return
        }

        // Show error dialog
        showErrorDialog(
            getString(R.string.error_upper),
            getString(R.string.step_sensor_is_not_available_on_your_device)
        )

        // Update Start button
        if (eventData.showStartButton) {
            binding.btnStart.visibility = View.VISIBLE
            binding.btnStop.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStepsChange(eventData: StepsChangeEvent) {
        try {
            todayDistance = eventData.today
            totalDistance = eventData.total

            // Check if daily goal is reached
            checkDailyGoal()

            if (isAdded) {
                updateProgressBars()
                updateResetCountdown()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateSteps(eventData: UpdateStepsEvent) {
        try {
            todayDistance = eventData.today
            totalDistance = eventData.total

            // Check if daily goal is reached
            checkDailyGoal()

            if (isAdded) {
                updateProgressBars()
                updateResetCountdown()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPassingNextDay(eventData: PassingNextDayEvent) {

        if (!isAdded) {
            return
        }

        coroutineJob = ioScope.launch {
            // Show loading
            withContext(Dispatchers.Main) { binding.loadingContainer.visibility = View.VISIBLE }

            // Get stats
            getStats()

            // Hide loading
            withContext(Dispatchers.Main) { binding.loadingContainer.visibility = View.GONE }
        }
    }

    companion object {
        /**
         * Prefix for the lifecycle log lines.
         */
        val TAG = HomeFragment::class.java.simpleName
    }
}
