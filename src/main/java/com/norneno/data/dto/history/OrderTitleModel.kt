package com.norneno.data.dto.history

import com.norneno.data.dto.textdata.TextDataModelName

/** One row of an order details section; [colored] rows are drawn on [backgroundColor]. */
class OrderTitleModel(
    val name: TextDataModelName,
    val title: String,
    val value: String,
    val backgroundColor: Int = 0,
    val colored: Boolean = false,
) {
    /**
     * This is set after construction and is not part of the constructor. Null means the row has no
     * phone format.
     */
    var phoneFormatId: String? = null
}
