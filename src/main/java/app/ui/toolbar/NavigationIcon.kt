package app.ui.toolbar

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The view at the start of the toolbar (back, burger, city); tinted with the toolbar icon colour. */
abstract class NavigationIcon(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Each subclass decides which of its child views take the colour.
     */
    abstract fun setColor(color: Int)
}
