package com.norneno.data.dto.payment

import java.io.Serializable

/** The addresses the bank page returns to: reaching [success] or [fail] ends the web payment. */
data class UrlBack(val success: String = "", val fail: String = "") : Serializable
