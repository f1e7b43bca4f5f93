/*
 * Toolbar navigation item with only a burger icon, inflated from its own layout. setColor tints
 * that icon through a color filter.
 */
package app.ui.toolbar

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.bottomdialog.bindView
import ru.NorneNo.EssentukiShawerma.R

class BurgerToolbarItem(context: Context, attr: AttributeSet? = null, defStyleAttr: Int = 0)
    : NavigationIcon(context, attr, defStyleAttr) {

    private val burgerIconView by bindView<ImageView>(R.id.toolbarBurgerIcon)

    init {
        inflate(context, R.layout.toolbar_item_burger, this)
    }

    override fun setColor(color: Int) {
        burgerIconView.setColorFilter(color)
    }
}
