package app.navigator

import app.bottomdialog.Router
import navigator.Screen

/** Opens [screen] as the new root: the screens that led here are dropped. */
fun Router.openScreen(screen: Screen) = newRootScreen(screen)
