/*
 * A notification's id, title, text and date, each possibly absent.
 */
package com.norneno.data.dto

import java.util.Date

class Notification(
    val id: String? = null,
    val title: String? = null,
    val text: String? = null,
    val date: Date? = null,
)
