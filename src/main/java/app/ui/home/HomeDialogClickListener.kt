/*
 * Turns a dialog answer into a stop: the fragment's start button shows again, its stop button
 * hides, and StepCounterService is asked to stop with true.
 */
package app.ui.home

import android.content.DialogInterface
import android.view.View
import com.veltemex.m2eapp.services.StepCounterService

/** The offline "stop" answer: the same stop as NetworkRetryClickListener's online branch. */
class HomeDialogClickListener(private val fragment: HomeFragment, private val kind: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.binding.btnStart.visibility = View.VISIBLE
        fragment.binding.btnStop.visibility = View.GONE
        // activity is null once the fragment is detached, and then only the buttons change.
        fragment.activity?.let { StepCounterService.stopServiceIfRunning(it, true) }
    }
}
