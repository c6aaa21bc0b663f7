package app.common

import app.ui.home.HomeFragment
import app.ui.home.LogoutCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Runs the logout on the fragment's IO scope once the step service had time to stop. */
class DelayedLogoutRunnable(
    private val fragment: HomeFragment,
    private val success: Ref.BooleanRef,
    private val kind: Int,
) : Runnable {
    override fun run() {
        fragment.ioScope.launch { LogoutCoroutine(success, fragment) }
    }
}
