package app.developer

import app.bottomdialog.ResourceUtils
import app.bottomdialog.getDeveloperAppType
import app.options.ImageRatioSource
import app.options.ShowingOptions
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.norneno.data.dto.ActivityField
import com.norneno.data.dto.settings.Template
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.ThemePref

/** Hands a picked colour back to the developer settings row it was opened for. */
class ColorPickedListener(
    private val name: TextDataModelName,
    private val fragment: DeveloperSettingsFragment,
) : ColorPickerDialogListener {
    override fun onColorSelected(dialogId: Int, color: Int) = fragment.onColorPicked(name, color)

    /**
     * Closing without a pick leaves the setting unchanged.
     */
    override fun onDialogDismissed(dialogId: Int) = Unit
}

/** The registration code dialog needs nothing done when it closes. */
object RegistrationCodeCallback : () -> Unit {
    override fun invoke() = Unit
}

/** The choices of each spinner row, in the order its listener maps positions back. */
object SpinnerItemsProvider : (TextDataModelName) -> List<String>? {
    /**
     * Null for rows that are not spinners.
     */
    override fun invoke(name: TextDataModelName): List<String>? = when (name) {
        // Lists follow the enums' declared order, so reordering an enum changes which value a
        // position maps to.
        TextDataModelName.DEVELOPER_SETTINGS_APP_TYPE -> ActivityField.values().map { it.getDeveloperAppType() }
        TextDataModelName.DEVELOPER_SETTINGS_THEME -> ThemePref.Theme.values().map { it.themeName }
        TextDataModelName.DEVELOPER_SETTINGS_TEMPLATE -> Template.values().map { ResourceUtils.getString(it.hintRes) }
        TextDataModelName.DEVELOPER_SETTINGS_IMAGE_RATIO -> ImageRatioSource.getRatioValues()
        // Order follows the iteration order of the choices map.
        TextDataModelName.DEVELOPER_MENU_ITEMS_DESCRIPTION_COUNT_ROWS -> ShowingOptions.INSTANCE.choices.values.toList()
        else -> null
    }
}
