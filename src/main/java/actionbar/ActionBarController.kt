package actionbar

import app.ui.base.ToolbarFragment
import com.norneno.presentation.feature.main.activity.MainActivity

/** Holds the title of the screen on show and puts it on that screen's toolbar; screens set it when they open. */
object ActionBarController {

    /**
     * Null until a screen sets a title, and again after reset.
     */
    var currentTitle: String? = null
        private set

    /**
     * The title is stored even when no toolbar screen is on show, so currentTitle still holds it.
     */
    fun setTitle(title: String) {
        currentTitle = title
        (MainActivity.instance()?.currentFragment as? ToolbarFragment)?.showTitle(title)
    }

    fun setScreenTitle(title: String) = setTitle(title)

    fun reset() {
        currentTitle = null
        (MainActivity.instance()?.currentFragment as? ToolbarFragment)?.showTitle(null)
    }
}
