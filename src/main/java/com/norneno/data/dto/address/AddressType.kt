/*
 * The kinds of address the user may pick, each with a label string and an icon; OTHER uses the map
 * pin icon.
 */
package com.norneno.data.dto.address

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ru.NorneNo.EssentukiShawerma.R

enum class AddressType(@StringRes val descriptionInt: Int, @DrawableRes val iconRes: Int) {
    HOME(R.string.address_type_home, R.drawable.ic_address_home),
    WORK(R.string.address_type_work, R.drawable.ic_address_work),
    OTHER(R.string.address_type_other, R.drawable.ic_mappin),
}
