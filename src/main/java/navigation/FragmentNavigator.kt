package navigation

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.bottomdialog.hideKeyboard
import app.feature.locations.LocationListFragment
import com.crashlytics.CrashlyticsManager
import com.norneno.presentation.base.navigation.FSResultHandler
import com.norneno.presentation.feature.main.activity.MainActivity
import navigator.BackStackEntry
import navigator.BackStackEntry.TransactionType
import navigator.BaseNavigator
import navigator.Screen
import ru.NorneNo.EssentukiShawerma.R
import router.Command

class FragmentNavigator(activity: MainActivity, containerId: Int) : BaseNavigator(activity, containerId) {
    private val mainHandler = Handler(Looper.getMainLooper())

    val backStack: List<BackStackEntry>
        get() = backStackEntries

    /**
     * Rebuilds the local back stack from the fragment manager before each batch, so entries always
     * mirror committed transactions.
     */
    override fun executeCommands(commands: Array<Command>) {
        activity.currentFocus?.let { it.hideKeyboard() }
        try {
            // Pending transactions are flushed first. If flushing throws, for example during
            // another transaction, the whole batch is retried on the next main-loop pass.
            fragmentManager.executePendingTransactions()
        } catch (ex: Exception) {
            CrashlyticsManager.logThrowable(ex)
            mainHandler.post { executeCommands(commands) }
            return
        }
        backStackEntries.clear()
        for (i in 0 until fragmentManager.backStackEntryCount) {
            val name: String? = fragmentManager.getBackStackEntryAt(i).name
            // Unnamed back-stack entries are skipped, so only entries added by showScreen are
            // tracked.
            name?.let { backStackEntries.add(BackStackEntry.fromName(it)) }
        }
        // A failing command is handed to handleCommandError and the rest of the batch still runs.
        for (command in commands) {
            try {
                executeCommand(command)
            } catch (e: RuntimeException) {
                handleCommandError(command, e)
            }
        }
        FSResultHandler.flush()
    }

    override fun goBack() {
        val lastBackStackEntry = backStackEntries.lastOrNull()
        if (backStackEntries.any()) {
            // Once state is saved, popping is not allowed, so the back action is dropped and the
            // list is left untouched.
            if (!fragmentManager.isStateSaved) {
                fragmentManager.popBackStack()
                backStackEntries.removeAt(backStackEntries.lastIndex)
            } else {
                return
            }
        }
        else {
            exit()
        }
        // An ADD screen keeps the fragment below it attached. That fragment gets onStart/onResume
        // called by hand after the pop completes.
        if (lastBackStackEntry?.type == TransactionType.ADD) {
            fragmentManager.executePendingTransactions()
            val activity = activity as? MainActivity
            activity?.currentFragment?.let {
                it.onStart()
                it.onResume()
            }
        }
    }

    override fun showScreen(screen: Screen, type: TransactionType, addToBackStack: Boolean) {
        val created by lazy { screen.createFragment(context) }
        // A screen opened again goes back to its place: the screens above it (an address's search, map and saved
        // form) are left, so going back never lands on them. With the same arguments it is the one left there, as
        // the user left it (the order form they filled in); with others it is opened anew.
        backStackEntries.indexOfFirst { it.tag == screen.tag }.takeIf { it >= 0 }?.let { place ->
            val kept = fragmentManager.findFragmentByTag(screen.tag)?.takeIf { sameArguments(it.arguments, created.arguments) }
            fragmentManager.popBackStackImmediate(backStackEntries[place].toString(), if (kept == null) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
            backStackEntries.subList(if (kept == null) place else place + 1, backStackEntries.size).clear()
            if (kept != null) return
        }
        // Outside the back stack, a screen with arguments is a new fragment each time: the one under its tag holds the old ones.
        var fragment: Fragment? = fragmentManager.findFragmentByTag(screen.tag)?.takeIf { it.arguments == null }
        if (fragment == null) {
            fragment = created
        }
        val transaction = fragmentManager.beginTransaction()
        transaction.setReorderingAllowed(true)
        // An already added fragment is removed and re-added in the same reordered transaction, so
        // there is never a second instance.
        if (fragment.isAdded) {
            transaction.remove(fragment)
            fragment.onStart()
            fragment.onResume()
        }
        val currentFragment = fragmentManager.findFragmentById(containerId)
        detachCurrentFragment(transaction, currentFragment, fragment)
        when(type) {
            TransactionType.ADD -> {
                if (fragment is LocationListFragment)
                    transaction.setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right)
                transaction.add(containerId, fragment, screen.tag)
            }
            TransactionType.REPLACE -> transaction.replace(containerId, fragment, screen.tag)
        }

        if (addToBackStack) {
            val entry = BackStackEntry(screen.tag, type)
            // The entry's string form becomes the back-stack name that fromName parses back in
            // executeCommands.
            transaction.addToBackStack(entry.toString())
            backStackEntries.add(entry)
        }
        // Allows state loss, so a screen can still be shown after onSaveInstanceState.
        transaction.commitAllowingStateLoss()
    }

    @Suppress("DEPRECATION")
    private fun sameArguments(arguments: Bundle?, otherArguments: Bundle?) =
        arguments?.keySet() == otherArguments?.keySet() && arguments?.keySet().orEmpty().all { arguments!!.get(it) == otherArguments!!.get(it) }

    companion object {
        /** The screen becomes the new root: the order form under it would reset the app once its basket is emptied. */
        fun navigate(router: app.bottomdialog.Router, screen: Screen) = router.newRootScreen(screen)
    }
}
