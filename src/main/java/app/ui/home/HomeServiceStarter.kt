/*
 * Loads stats through the fragment on the calling coroutine, then switches to the main thread to
 * start the step counter service. Before sending the "startStepCounter" intent, StartServiceAction
 * copies the fragment's today and total values into the service's static fields, so those values
 * are already written when the start request goes out.
 */
package app.ui.home

import android.content.Intent
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.veltemex.m2eapp.services.StepCounterService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HomeServiceStarter(
    private val homeFragment: HomeFragment,
    private val activity: FragmentActivity
) {

    suspend fun run() {
        homeFragment.getStats()

        withContext(Dispatchers.Main) {
            StartServiceAction(homeFragment, activity).run()
        }
    }

    class StartServiceAction(
        private val homeFragment: HomeFragment,
        private val activity: FragmentActivity
    ) {

        fun run() {
            StepCounterService.todaySteps = homeFragment.todayDistance
            StepCounterService.totalSteps = homeFragment.totalDistance

            Intent(activity, StepCounterService::class.java).apply {
                action = "startStepCounter"
            }.run {
                // From API 26 (O) on, a service started from the background must be started with
                // startForegroundService; older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(this)
                } else {
                    activity.startService(this)
                }
            }
        }
    }
}
