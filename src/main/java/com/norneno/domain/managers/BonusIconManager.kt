/*
 * Maps a bonus type to the drawable used as its icon. ORDER bonuses take the filled icon of the
 * given activity field. A null or unlisted type falls back to the handshake icon.
 */
package com.norneno.domain.managers

import androidx.annotation.DrawableRes
import app.bottomdialog.getFilledIconResId
import com.norneno.data.dto.ActivityField
import com.norneno.data.dto.bonuses.BonusType
import ru.NorneNo.EssentukiShawerma.R

object BonusIconManager {
    @DrawableRes
    fun getBonusIcon(type: BonusType?, activityField: ActivityField): Int {
        return when (type) {
            BonusType.BIRTHDAY -> R.drawable.ic_birthday
            BonusType.ORDER -> activityField.getFilledIconResId()
            BonusType.FEEDBACK -> R.drawable.ic_comment
            BonusType.PROMO_CODE -> R.drawable.ic_promo_code
            BonusType.REGISTRATION -> R.drawable.ic_registration
            BonusType.GIFT -> R.drawable.ic_giftbox
            else -> R.drawable.ic_handshake
        }
    }
}
