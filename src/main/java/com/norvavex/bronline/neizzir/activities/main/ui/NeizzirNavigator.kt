/*
 * Routes fragment navigation inside one activity container. Opening a tab clears the back stack
 * and pushes one entry, opening a screen pushes on top, back pops one entry and home clears
 * everything. Every call first goes through usableManager, so nothing is committed while the
 * activity is finishing, its state is saved or the container view is missing. The singleton keeps
 * lastTarget and lastTargetAt so that repeat opens of the same class are dropped. Back and home
 * clear lastTarget, so the screen just left can be reopened at once.
 */
package com.norvavex.bronline.neizzir.activities.main.ui

import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.game.GameStarter
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository

object NeizzirNavigator {

    /**
     * Uses T's class as the tab with no tag, so the same-tab check compares against T exactly.
     */
    inline fun <reified T : Fragment> openTab(
        activity: FragmentActivity?,
        noinline create: () -> T,
    ): Boolean = openTab(activity, T::class.java, null, create)

    fun openTab(
        activity: FragmentActivity?,
        tab: Class<out Fragment>,
        tag: String?,
        create: () -> Fragment,
    ): Boolean {
        val manager = usableManager(activity) ?: return false
        val depth = manager.backStackEntryCount
        val current = manager.findFragmentById(container)
        // The requested tab is already the only screen on the stack.
        if (depth == 1 && current != null && current.javaClass == tab) {
            // Returns before isRepeat, so a no-op tap does not restart the repeat window.
            return false
        }
        // isRepeat records the target as a side effect, which is why it runs only after the
        // same-tab test.
        if (isRepeat(tab)) {
            return false
        }
        if (depth > 0) {
            // Inclusive pop of every entry makes the new tab the sole entry, keeping depth at 1
            // for the same-tab test above.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        manager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                if (depth == 0) R.anim.neizzir_nav_fade_in else 0,
                R.anim.neizzir_nav_fade_out,
                0,
                R.anim.neizzir_nav_fade_out,
            )
            .replace(container, create(), tag)
            .addToBackStack(null)
            .commit()
        return true
    }

    /**
     * Unlike openTab, this only stacks on top and skips the same-class check, so a screen can be
     * pushed over itself once the repeat window passes.
     */
    fun openScreen(from: Fragment, screen: Fragment): Boolean {
        if (!from.isAdded) {
            return false
        }
        val manager = usableManager(from.activity) ?: return false
        if (isRepeat(screen.javaClass)) {
            return false
        }
        manager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(0, R.anim.neizzir_nav_fade_out, 0, R.anim.neizzir_nav_fade_out)
            .replace(container, screen)
            .addToBackStack(null)
            .commit()
        return true
    }

    fun back(from: Fragment) {
        if (!from.isAdded) {
            return
        }
        val manager = usableManager(from.activity) ?: return
        val now = SystemClock.uptimeMillis()
        // Example: an accepted back at 1000 ms blocks a back at 1200 ms. A back at 1250 ms is
        // accepted, because lastBackAt changes only when a back is accepted.
        if (now - lastBackAt < BACK_GUARD_MS) {
            return
        }
        lastBackAt = now
        lastTarget = null
        manager.popBackStack()
    }

    /** Play from a tab's bottom bar: the same launch as NEIZZIR's Play button. */
    suspend fun play(activity: FragmentActivity?) {
        val host = activity ?: return
        GameStarter.start(host, SettingsRepository(host))
    }

    fun home(activity: FragmentActivity?) {
        val manager = usableManager(activity) ?: return
        lastTarget = null
        // Popping with an empty stack is skipped, and clearing it leaves the activity's own view
        // under the container.
        if (manager.backStackEntryCount > 0) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    private fun usableManager(activity: FragmentActivity?): FragmentManager? {
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return null
        }
        val manager = activity.supportFragmentManager
        // Committing after state is saved would throw IllegalStateException, so these cases report
        // failure instead.
        if (manager.isStateSaved || manager.isDestroyed) {
            return null
        }
        if (activity.findViewById<View>(container) == null) {
            return null
        }
        return manager
    }

    // Ignores a second navigation to the same target within a short window.
    private fun isRepeat(target: Class<*>): Boolean {
        val now = SystemClock.uptimeMillis()
        // Example: X opened at 1000 ms makes X at 1300 ms a repeat. lastTargetAt is not refreshed
        // on a repeat, so X at 1450 ms passes.
        if (lastTarget == target && now - lastTargetAt < REPEAT_GUARD_MS) {
            return true
        }
        lastTarget = target
        lastTargetAt = now
        return false
    }

    private val container = R.id.neizzir_fragment_container

    private const val BACK_GUARD_MS = 250L

    private const val REPEAT_GUARD_MS = 400L

    private var lastBackAt: Long = 0L

    private var lastTarget: Class<*>? = null

    private var lastTargetAt: Long = 0L
}
