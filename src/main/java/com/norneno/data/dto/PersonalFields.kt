/*
 * Maps each form group to its title string. SENDER switches to a contacts title when the order has
 * no separate recipient.
 */
package com.norneno.data.dto

import androidx.annotation.StringRes
import ru.NorneNo.EssentukiShawerma.R

/** Groups of fields of an order form (the server sends them lower-cased). */
enum class PersonalFields(@StringRes private val description: Int) {
    COMMON_INFORMATION(R.string.personal_fields_common_information),
    SENDER(R.string.personal_fields_sender),
    RECIPIENT(R.string.personal_fields_recipient),
    ADDRESS(R.string.personal_fields_address),
    BASKET(R.string.personal_fields_basket),
    HISTORY_OPERATION(R.string.personal_fields_history_operation);

    @StringRes
    fun getDescription(): Int = description

    /**
     * SENDER with noRecipient true gives personal_fields_contacts. Any other group, or false,
     * gives the group's own description.
     */
    @StringRes
    fun getDescription(noRecipient: Boolean): Int =
        if (this == SENDER && noRecipient) R.string.personal_fields_contacts else description
}
