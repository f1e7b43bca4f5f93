package router

import navigator.BackStackEntry.TransactionType
import navigator.Screen

/** A navigation command that the app router hands to the navigator. */
sealed class Command {
    /**
     * Forward carries its own transaction type; BaseNavigator always shows NewRoot as a replace.
     */
    class Forward(val screen: Screen, val type: TransactionType) : Command()
    class NewRoot(val screen: Screen) : Command()
    object Back : Command()
    object Exit : Command()
}
