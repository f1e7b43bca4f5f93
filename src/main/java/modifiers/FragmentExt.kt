package modifiers

import androidx.fragment.app.Fragment
import utils.RouterHolder

/** Pops the fragment's own child screen, or leaves the screen through the app router. */
fun Fragment.tryToPop() {
    // A nested child screen closes first; only an empty child stack leaves the whole screen.
    if (childFragmentManager.backStackEntryCount > 0) childFragmentManager.popBackStack()
    else RouterHolder.getRouter().goBack()
}
