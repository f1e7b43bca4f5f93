/*
 * Turns router commands into fragment transactions in the activity's container. executeCommands
 * runs each command in array order through executeCommand. Forward and NewRoot go to the
 * subclass's showScreen, Back goes to its goBack, and Exit finishes the activity. NewRoot empties
 * both the fragment manager's back stack and the backStackEntries list before it shows the new
 * root.
 */
package navigator

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.crashlytics.CrashlyticsManager
import router.Command

/** Runs router commands against the activity's fragment container. */
abstract class BaseNavigator(protected val activity: FragmentActivity, val containerId: Int) {

    val fragmentManager: FragmentManager get() = activity.supportFragmentManager
    val context: Context get() = activity
    val backStackEntries = mutableListOf<BackStackEntry>()

    open fun executeCommands(commands: Array<Command>) {
        commands.forEach { executeCommand(it) }
    }

    fun executeCommand(command: Command) {
        when (command) {
            is Command.Forward -> showScreen(command.screen, command.type, true)
            is Command.NewRoot -> {
                // Pops every entry synchronously, so the root's transaction below runs on an empty
                // stack rather than behind pending pops.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                backStackEntries.clear()
                // false: the new root gets no back-stack entry of its own.
                showScreen(command.screen, BackStackEntry.TransactionType.REPLACE, false)
            }
            Command.Back -> goBack()
            Command.Exit -> exit()
        }
    }

    fun handleCommandError(command: Command, e: RuntimeException) {
        CrashlyticsManager.logThrowable(e)
    }

    abstract fun goBack()

    fun exit() {
        activity.finish()
    }

    abstract fun showScreen(screen: Screen, type: BackStackEntry.TransactionType, addToBackStack: Boolean)

    /** An added screen keeps the current one below it; a replacing one takes its place. */
    fun detachCurrentFragment(transaction: FragmentTransaction, current: Fragment?, next: Fragment) {
        // Caps the outgoing fragment at STARTED instead of removing it; this is skipped when
        // nothing is current or the same fragment is shown again.
        if (current != null && current !== next) transaction.setMaxLifecycle(current, androidx.lifecycle.Lifecycle.State.STARTED)
    }
}
