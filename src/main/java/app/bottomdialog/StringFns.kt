/*
 * Resolves a string resource by id alone, so callers need no Context.
 */
package app.bottomdialog

import androidx.annotation.StringRes

fun getString(@StringRes id: Int): String = ResourceUtils.getString(id)
