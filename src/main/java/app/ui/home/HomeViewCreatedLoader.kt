/*
 * Runs the home screen's first load in one coroutine, in a fixed order. It shows the loading
 * container on the main thread, runs Utils.setup against the host activity, waits for getStats,
 * and then hides the loading container, so the indicator covers the whole load.
 */
package app.ui.home

import android.view.View
import common.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HomeViewCreatedLoader(
    private val homeFragment: HomeFragment
) {

    suspend fun run() {
        // View visibility must change on the main thread, and run() may be called from a
        // background dispatcher.
        withContext(Dispatchers.Main) {
            LoadingVisibleShow(homeFragment).run()
        }

        // requireActivity throws when the fragment has no activity, so setup is skipped if the
        // fragment is already detached.
        if (homeFragment.activity != null) {
            Utils.setup(homeFragment.requireActivity())
        }

        homeFragment.getStats()

        // If the fragment is not added or has detached, the loading view stays visible.
        if (homeFragment.isAdded && homeFragment.activity != null) {
            withContext(Dispatchers.Main) {
                LoadingHideAction(homeFragment).run()
            }
        }
    }

    class LoadingVisibleShow(
        private val homeFragment: HomeFragment
    ) {

        fun run() {
            homeFragment.binding.loadingContainer.setVisibility(View.VISIBLE)
        }
    }

    class LoadingHideAction(
        private val homeFragment: HomeFragment
    ) {

        fun run() {
            homeFragment.binding.loadingContainer.setVisibility(View.GONE)
        }
    }
}
