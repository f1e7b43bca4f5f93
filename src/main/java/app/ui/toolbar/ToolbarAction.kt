package app.ui.toolbar

import android.view.View
import androidx.annotation.DrawableRes

/** An icon button at the end of the toolbar. */
class ToolbarAction {

    @DrawableRes
    var iconRes = 0
        private set
    var action: (() -> Unit)? = null
        private set
    private var visible = true
    private var view: View? = null

    fun setIcon(@DrawableRes id: Int) {
        iconRes = id
    }

    fun setOnClick(action: () -> Unit) {
        this.action = action
    }

    fun setOnClickAction(action: () -> Unit) = setOnClick(action)

    fun setVisible(visible: Boolean) {
        this.visible = visible
        // GONE, so a hidden action takes no room in the toolbar.
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Called by the toolbar with the view it made for this action. */
    fun attach(view: View) {
        this.view = view
        // Applies any setVisible call made before the view existed.
        setVisible(visible)
    }
}
