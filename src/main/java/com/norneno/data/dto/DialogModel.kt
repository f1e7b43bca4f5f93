package com.norneno.data.dto

/** One dialog button: its text, an optional view tag, what it does and whether it closes the dialog. */
data class DialogModel(
    val title: String?,
    val tag: Any? = null,
    val clickListener: (() -> Unit)? = null,
    val dismissDialog: Boolean = true
)
