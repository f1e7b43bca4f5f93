package app.bottomdialog

import navigator.BackStackEntry.TransactionType
import navigator.BaseNavigator
import navigator.Screen
import router.Command

/**
 * The app's one router: screens ask it to navigate, and it hands the commands to the navigator the
 * activity set, keeping them until one is set.
 */
class Router private constructor() {

    /**
     * Null while no activity has set a navigator; commands then wait in pending.
     */
    private var navigator: BaseNavigator? = null
    private val pending = mutableListOf<Command>()

    fun setNavigator(navigator: BaseNavigator?) {
        this.navigator = navigator
        if (navigator != null && pending.isNotEmpty()) {
            // Copied and cleared before running, so a nested setNavigator call cannot run the same
            // commands twice.
            val commands = pending.toTypedArray()
            pending.clear()
            navigator.executeCommands(commands)
        }
    }

    private fun execute(command: Command) {
        // The command is queued when navigator is null, and runs in call order once one is set.
        navigator?.executeCommands(arrayOf(command)) ?: pending.add(command)
    }

    /** Opens the screen on top of the current one; with isAdd false it replaces it, kept in the back stack. */
    fun navigateTo(screen: Screen, isAdd: Boolean = true) =
        execute(Command.Forward(screen, if (isAdd) TransactionType.ADD else TransactionType.REPLACE))

    fun navigateToScreenFactory(screen: Screen, isAdd: Boolean) = navigateTo(screen, isAdd)

    fun newRootScreen(screen: Screen) = execute(Command.NewRoot(screen))

    fun navigate(screen: Screen) = navigateTo(screen)

    fun navigate(screen: Screen, isAdd: Boolean) = navigateTo(screen, isAdd)

    fun openScreen(screen: Screen, isAdd: Boolean) = navigateTo(screen, isAdd)

    /** Opens the screen on top; the direction flag only named an animation. */
    fun open(screen: Screen, backwards: Boolean) = navigateTo(screen)

    fun goBack() = execute(Command.Back)

    /**
     * Same as goBack: a single Back command.
     */
    fun exit() = execute(Command.Back)

    fun back() = goBack()

    /** Back to the main screen, dropping every other. */
    fun reset() = newRootScreen(navigation.ScreenFactory.mainScreen())

    companion object {
        private val instance = Router()

        @JvmStatic
        fun getInstance() = instance
    }
}
