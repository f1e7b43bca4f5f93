/*
 * Sizes an ImageView from a table of dp sizes keyed by the drawable's resource entry name. Each
 * size is capped at maxIconWidth and converted to pixels when an IconSize is built. The view's
 * padding is then added before the layout params are updated.
 */
package app.titlelist

import android.widget.ImageView
import app.bottomdialog.ColorUtils
import app.bottomdialog.ResourceUtils
import com.norneno.domain.App
import ru.NorneNo.EssentukiShawerma.R

object IconSizer {

    /**
     * Read once, when the object is first used, and shared by every IconSize as the upper bound
     * for each dimension.
     */
    val maxIconWidth = ResourceUtils.getDimension(R.dimen.max_icon_width)

    fun applyIconSize(view: ImageView, iconRes: Int) {
        // Zero means no resource, so the view keeps its current layout.
        if (iconRes == 0) return

        // Android returns names as "package:type/entry", so index 1 after splitting on "/" is the
        // entry, for example "ic_bell", which maps to 14 by 17.
        val resourceName = App.instance.resources.getResourceName(iconRes)
        val nameParts = resourceName.split("/")
        val key = nameParts[1]

        // Any name not listed gets 18 by 18.
        val size = when (key) {
            "ic_vacancy_education" -> IconSize(22, 22)
            "ic_filled_other" -> IconSize(18, 18)
            "ic_filled_food_and_drink" -> IconSize(20, 15)
            "ic_filled_flower" -> IconSize(20, 21)
            "ic_party" -> IconSize(22, 22)
            "ic_birthday" -> IconSize(22, 22)
            "ic_house_tree" -> IconSize(22, 22)
            "ic_family" -> IconSize(21, 19)
            "ic_apartment" -> IconSize(14, 18)
            "ic_discount" -> IconSize(21, 21)
            "ic_floor" -> IconSize(15, 16)
            "ic_code" -> IconSize(18, 19)
            "ic_hotel" -> IconSize(14, 20)
            "ic_country" -> IconSize(20, 21)
            "ic_city" -> IconSize(17, 21)
            "ic_person" -> IconSize(17, 19)
            "ic_credit_card" -> IconSize(18, 13)
            "ic_change" -> IconSize(14, 23)
            "ic_bell" -> IconSize(14, 17)
            "ic_wallet" -> IconSize(19, 18)
            "ic_payment_method" -> IconSize(20, 18)
            "ic_comment" -> IconSize(19, 18)
            "ic_case" -> IconSize(18, 16)
            "ic_delete_basket" -> IconSize(14, 20)
            "ic_mappin" -> IconSize(15, 19)
            "ic_email" -> IconSize(18, 15)
            "ic_postcard" -> IconSize(24, 17)
            "ic_name" -> IconSize(23, 12)
            "ic_number" -> IconSize(18, 17)
            "ic_map" -> IconSize(20, 17)
            "ic_telephone" -> IconSize(16, 16)
            "ic_house" -> IconSize(18, 18)
            "ic_calendar" -> IconSize(17, 17)
            "ic_heterosexual_symbols" -> IconSize(20, 20)
            "ic_footprint" -> IconSize(15, 20)
            "ic_cancel" -> IconSize(16, 16)
            "ic_app_filled" -> IconSize(16, 16)
            "ic_prepayment_vertical" -> IconSize(14, 22)
            "ic_handshake" -> IconSize(20, 20)
            else -> IconSize(18, 18)
        }

        // A view without layout params is left unsized.
        val params = view.layoutParams ?: return

        // Padding is added so the area inside the padding matches the table size.
        params.height = size.height + view.paddingTop + view.paddingBottom
        params.width = size.width + view.paddingStart + view.paddingEnd
        view.requestLayout()
    }

    /**
     * Holds pixel sizes. Each dp argument is clamped to maxIconWidth before conversion, so
     * ic_postcard's width of 24 shrinks whenever maxIconWidth is below 24.
     */
    class IconSize(width: Int, height: Int) {
        val width: Int
        val height: Int

        init {
            this.width = ColorUtils.dpToPx(App.instance, if (width > maxIconWidth) maxIconWidth else width)
            this.height = ColorUtils.dpToPx(App.instance, if (height > maxIconWidth) maxIconWidth else height)
        }
    }
}
