/*
 * An image link with optional pixel size; any part may be missing.
 */
package com.norneno.data.dto

data class Image(val url: String? = null, val width: Int? = null, val height: Int? = null)
