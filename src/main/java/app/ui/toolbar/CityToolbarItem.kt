/*
 * Toolbar navigation item with a city icon and label. The label is filled once, during
 * construction, from the stored city. setColor recolors the icon and text together.
 */
package app.ui.toolbar

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.bottomdialog.bindView
import com.norneno.data.pref.LocationPref
import com.norneno.presentation.base.view.base.BaseTextView
import ru.NorneNo.EssentukiShawerma.R

class CityToolbarItem(context: Context, attr: AttributeSet? = null, defStyleAttr:Int = 0) : NavigationIcon(context, attr, defStyleAttr) {

    private val cityIconView by bindView<ImageView>(R.id.toolbarCityIcon)
    private val cityTextView by bindView<BaseTextView>(R.id.toolbarCityText)

    init {
        inflate(context, R.layout.toolbar_item_city, this)
        // Empty when no city is stored. The text is not refreshed if the city changes after the
        // view is created.
        cityTextView.text = LocationPref.city?.name.orEmpty()
    }

    override fun setColor(color: Int) {
        cityIconView.setColorFilter(color)
        cityTextView.setTextColor(color)
    }
}
