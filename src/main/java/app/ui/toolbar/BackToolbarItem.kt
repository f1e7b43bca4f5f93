/*
 * Toolbar navigation item that shows a back icon with a label. It inflates its own layout into
 * itself on construction. setColor tints the icon and the label together.
 */
package app.ui.toolbar

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.bottomdialog.bindView
import com.norneno.presentation.base.view.base.BaseTextView
import ru.NorneNo.EssentukiShawerma.R

class BackToolbarItem(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : NavigationIcon(context, attrs, defStyleAttr) {

    private val backIconView by bindView<ImageView>(R.id.toolbarBackIcon)
    private val backTextView by bindView<BaseTextView>(R.id.toolbarBackText)

    init {
        inflate(context, R.layout.toolbar_item_back, this)
    }

    /**
     * Applies one color to both the icon filter and the text so they stay matched.
     */
    override fun setColor(color: Int) {
        backIconView.setColorFilter(color)
        backTextView.setTextColor(color)
    }
}
