/*
 * Shows a developer-only settings screen that edits the server, location, layout template, theme
 * and color preferences. Edits are held in fields until Save writes them to the preference stores
 * and restarts the app. onViewCreated builds SettingItem rows from the current preference values
 * and hands them, with spinner and click callbacks, to the binding's title list. Spinner choices
 * reach the fields through the inner listener classes, and color picks come back through
 * onColorPicked. onSaveClick reads typed text and checkbox states straight from the list and joins
 * them with the fields, while onResetClick clears the overrides; both end in
 * showProgressAndRestart.
 */
package app.developer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.api.AppComponent
import app.bottomdialog.ColorAttributes
import app.bottomdialog.ColorHelper
import app.bottomdialog.ColorUtils
import app.bottomdialog.ResourceUtils
import app.bottomdialog.getDeveloperAppType
import app.bottomdialog.setVisibleAnimated
import app.bottomdialog.showInfoDialog
import input.InputViewType
import input.ItemSelectListener
import app.network.ApiProvider
import app.options.DrawableFactory
import app.options.FragmentInjector
import app.options.ImageRatioSource
import app.options.ShowingOptions
import app.options.ThemeHelper
import app.titlelist.TitleListItem
import app.ui.base.ToolbarFragment
import app.ui.binding.DeveloperSettingsBinding
import app.widget.LoadingProgress
import com.crashlytics.CrashlyticsManager
import com.norneno.data.dto.ActivityField
import com.norneno.data.dto.settings.Template
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.dto.textdata.TextDataModelName.*
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.ThemePref
import com.norneno.data.pref.UserPref
import com.norneno.domain.utility.DomainUtils
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import java.util.Locale
import ru.NorneNo.EssentukiShawerma.R

/**
 * The LoadingProgress callbacks show and hide the same progress overlay that the restart path
 * uses.
 */
class DeveloperSettingsFragment : ToolbarFragment(), LoadingProgress {

    companion object {
        fun create(): DeveloperSettingsFragment = DeveloperSettingsFragment()
    }

    /**
     * Set in onCreateView and nulled in onDestroyView, so requireBinding throws outside that
     * window.
     */
    private var binding: DeveloperSettingsBinding? = null

    /**
     * Pending spinner choices start from the stored preferences when the fragment is constructed,
     * and the spinner listeners overwrite them. They reach the preferences only through
     * onSaveClick.
     */
    private var activityField = SettingsPref.activityField
    private var theme = ThemePref.theme
    private var template = SettingsPref.template
    /**
     * The three colors stay 0 until onViewCreated resolves them from preferences or theme
     * attributes. After that, onColorPicked replaces them.
     */
    private var accentColor = 0
    private var sideMenuIconTextColor = 0
    private var sideMenuBackgroundColor = 0
    private var imageRatioStr = SettingsPref.imageRatioStr
    /**
     * Holds the key of the chosen row-count option; MaxRowsListener maps the spinner text back to
     * this key.
     */
    private var maxRowDescription =
        SettingsPref.maxRowDescriptionDev

    private fun requireBinding() = binding!!

    /**
     * Builds the swatch icon for the color rows, with a corner radius of 4 dp converted to pixels
     * for the current context.
     */
    private fun createColorDrawable(color: Int) = DrawableFactory
        .createRoundedDrawable(color, ColorUtils.dpToPx(context, 4).toFloat())

    /**
     * Drops every developer override, plus the stored theme and its cached accent, without reading
     * the list. The app then restarts so the defaults take effect.
     */
    private fun onResetClick(view: View) {
        SettingsPref.resetDevSettings()
        ThemePref.clearTheme()
        ThemeHelper.clearCachedAccentColor()
        ThemePref.setDevTheme(null)
        showProgressAndRestart()
    }

    /**
     * Nothing is written and no restart happens unless the zone text is non-empty and the chain
     * text parses as an Int. For example, a chain of "12a" gives null from toIntOrNull, so the
     * whole save is skipped silently.
     */
    private fun onSaveClick(view: View) {
        val settingsList = requireBinding().titleList

        // Entered texts are looked up by the model name of their list item
        val zone = settingsList.views.entries
            .firstOrNull { it.key.modelName == TextDataModelName.DEVELOPER_SETTINGS_ID_COUNTRY }
            ?.value?.getInputText()
        // Chain rows are matched by model name just like the zone row; if no such row exists, the
        // result is null and the save is skipped.
        val chainStr = settingsList.views.entries
            .firstOrNull { it.key.modelName == TextDataModelName.DEVELOPER_SETTINGS_ID_CHAIN }
            ?.value?.getInputText()
        val chainId = chainStr?.toIntOrNull()
        if (!zone.isNullOrEmpty() && chainId != null) {
            // Computed before the new values are written, so it compares against the old ones.
            // Both sides are lowercased with Locale.US, so "RU" typed over a stored "ru" does not
            // count as a change.
            val isNeedReset = LocationPref.settingsZone != zone.lowercase(Locale.US) ||
                LocationPref.getChainId(true) != chainId

            // Lowercasing with a fixed locale keeps the stored zone independent of the device
            // language.
            LocationPref.settingsZone = zone.lowercase(Locale.US)
            LocationPref.setChainId(chainId)

            val isTestServer = settingsList.isChecked(TextDataModelName.DEVELOPER_TEST_SERVER)
            if (SettingsPref.isTestServer != isTestServer) {
                // Resets the API provider only when the server flag actually flips, and it does so
                // before the new flag is stored.
                ApiProvider.reset()
            }
            SettingsPref.isTestServer = isTestServer
            SettingsPref.activityField = activityField
            SettingsPref.isOffersInMenu =
                settingsList.isChecked(TextDataModelName.DEVELOPER_SETTINGS_OFFERS_MENU)
            SettingsPref.setOffersTitles(
                settingsList.isChecked(TextDataModelName.DEVELOPER_SETTINGS_OFFERS_TITLES)
            )
            SettingsPref.isBoldTextIconsInSideMenu =
                settingsList.isChecked(TextDataModelName.DEVELOPER_SETTINGS_SIDE_MENU_BOLD_ICONS_TITLES)
            SettingsPref.isBottomMenuBold =
                settingsList.isChecked(TextDataModelName.DEVELOPER_SETTINGS_BOTTOM_MENU_BOLD_ICONS_TITLES)
            SettingsPref.isBottomMenuShowTitles =
                settingsList.isChecked(TextDataModelName.DEVELOPER_SETTINGS_BOTTOM_MENU_SHOW_TITLES)
            // The template, theme, colors, image ratio and row count come from the fields the
            // listeners and the picker filled. The checkboxes are read from the list at this
            // moment.
            SettingsPref.setTemplate(template.name)
            ThemePref.setDevTheme(theme.name)
            // Colors are stored as hex text produced by ColorHelper.toHex from the Int values held
            // in the fields.
            SettingsPref.setColorAccent(ColorHelper.toHex(accentColor), true)
            // Runs after the new accent is stored, so the next accent lookup is not answered from
            // the previous cached value.
            ThemeHelper.clearCachedAccentColor()
            SettingsPref.setSideMenuIconTextColor(ColorHelper.toHex(sideMenuIconTextColor))
            SettingsPref.setSideMenuBackgroundColor(ColorHelper.toHex(sideMenuBackgroundColor))
            SettingsPref.imageRatioStr = imageRatioStr
            SettingsPref.setMaxRowDescription(maxRowDescription)
            SettingsPref.isItemsInTwoColumns =
                settingsList.isChecked(TextDataModelName.DEVELOPER_SETTINGS_ITEMS_IN_TWO_COLUMNS)
            SettingsPref.isHorizontalCategories =
                settingsList.isChecked(TextDataModelName.DEVELOPER_SETTINGS_HORIZONTAL_CATEGORIES)

            // A changed zone or chain drops all developer overrides
            if (isNeedReset) {
                // This block runs after all the writes above, so on a zone or chain change it
                // clears developer settings, the dev theme, location data and the user address.
                // The API provider is also reset, even if the server flag did not flip.
                ApiProvider.reset()
                SettingsPref.resetDevSettings()
                ThemePref.setDevTheme(null)
                LocationPref.clear()
                UserPref.clearUserAddress()
            }

            showProgressAndRestart()
        }
    }

    /**
     * Shows the overlay and marks the activity as restarting before asking it to restart. The
     * callback passed to restartApp hides the overlay again; if getMainActivity returns null, the
     * overlay stays visible.
     */
    private fun showProgressAndRestart() {
        requireBinding().progress.root.setVisibleAnimated(true)
        getMainActivity()?.setRestarting(true)
        getMainActivity()?.restartApp {
            requireBinding().progress.root.setVisibleAnimated(false)
        }
    }

    /**
     * The dialog opens at currentColor. The listener is given the row name, so the picked color
     * can be routed back to the matching field.
     */
    private fun openColorPicker(currentColor: Int, name: TextDataModelName) {
        val dialog = ColorPickerDialog.newBuilder()
            .setColor(currentColor)
            .create()

        dialog.setColorPickerDialogListener(ColorPickedListener(name, this@DeveloperSettingsFragment))
        // Any exception from showing the dialog is logged and swallowed, so a failed show leaves
        // the screen as it was.
        try {
            dialog.show(childFragmentManager, "ColorPickerDialog")
        } catch (e: Exception) {
            CrashlyticsManager.logThrowable(e)
        }
    }

    override fun hideProgress() {
        requireBinding().progress.root.setVisibleAnimated(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DeveloperSettingsBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    /**
     * Nulling the binding after super keeps this fragment from holding the destroyed view tree.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Injection happens after the toolbar is set up and before any list rows are built from the
     * preferences.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setNeedLocationCheck(false)
        setupToolbar(requireBinding().toolbar)
        FragmentInjector.inject(this)

        // Each row's modelName is the key later used for lookups, visibility changes, icons and
        // the spinner and click callbacks. Rows without an inputType default to EDIT text fields,
        // which is how the zone and chain rows become editable.
        val itemList = listOf(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SYSTEM_SETTINGS.hintResId),
                modelName = DEVELOPER_SYSTEM_SETTINGS,
                value = "",
                inputType = InputViewType.CLICK_NEW,
            ),
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_TEST_SERVER.hintResId),
                modelName = DEVELOPER_TEST_SERVER,
                value = "",
                inputType = InputViewType.CHECKBOX,
                checkboxSelected = SettingsPref.isTestServer,
            ),
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_ID_COUNTRY.hintResId),
                modelName = DEVELOPER_SETTINGS_ID_COUNTRY,
                value = LocationPref.settingsZone,
            ),
            SettingItem(
                title = getString(DEVELOPER_SETTINGS_ID_CHAIN.hintResId),
                modelName = DEVELOPER_SETTINGS_ID_CHAIN,
                value = LocationPref.getChainId(true).toString(),
            ),
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_APP_TYPE.hintResId),
                modelName = DEVELOPER_SETTINGS_APP_TYPE,
                value = SettingsPref.activityField.getDeveloperAppType(),
                inputType = InputViewType.SPINNER,
            ),
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_OFFERS_MENU.hintResId),
                modelName = DEVELOPER_SETTINGS_OFFERS_MENU,
                value = ResourceUtils.getString(R.string.developer_offers_catalog),
                inputType = InputViewType.CHECKBOX,
                checkboxSelected = SettingsPref.isOffersInMenu,
            ),
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_OFFERS_TITLES.hintResId),
                modelName = DEVELOPER_SETTINGS_OFFERS_TITLES,
                value = ResourceUtils.getString(R.string.developer_offers_titles),
                inputType = InputViewType.CHECKBOX,
                checkboxSelected = SettingsPref.isShowOffersTitle,
            ),
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_THEME.hintResId),
                modelName = DEVELOPER_SETTINGS_THEME,
                value = ThemePref.theme.themeName,
                inputType = InputViewType.SPINNER,
            ),
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_ACCENT_COLOR.hintResId),
                modelName = DEVELOPER_SETTINGS_ACCENT_COLOR,
                value = "",
                inputType = InputViewType.CLICK_NEW,
            ),
        )

        // Seeds the pending accent with the current effective accent, so saving without picking a
        // color rewrites the same value.
        accentColor = ColorUtils.getAccentColor(context)

        // This local shadows the template field. The initial visibility of the bottom-menu and
        // side-menu rows follows the stored template, not any spinner change made later.
        val template = SettingsPref.template
        // Declared without a value and assigned once inside the following let. The click listener
        // and the icon setup capture it after that.
        val iconTextColor: Int

        // List.plus returns a new list each time, so itemList itself stays unchanged. The chain's
        // final result is the full row list handed to setItems, in this order.
        itemList.plus(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_ITEMS_IN_TWO_COLUMNS.hintResId),
                modelName = DEVELOPER_SETTINGS_ITEMS_IN_TWO_COLUMNS,
                value = ResourceUtils.getString(R.string.title_catalog),
                inputType = InputViewType.CHECKBOX,
                checkboxSelected = SettingsPref.isItemsInTwoColumns,
            )
        ).plus(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_MENU_ITEMS_DESCRIPTION_COUNT_ROWS.hintResId),
                modelName = DEVELOPER_MENU_ITEMS_DESCRIPTION_COUNT_ROWS,
                value = SettingsPref.maxRowDescriptionDev,
                inputType = InputViewType.SPINNER,
            )
        ).plus(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_HORIZONTAL_CATEGORIES.hintResId),
                modelName = DEVELOPER_SETTINGS_HORIZONTAL_CATEGORIES,
                value = ResourceUtils.getString(R.string.title_catalog),
                inputType = InputViewType.CHECKBOX,
                checkboxSelected = SettingsPref.isHorizontalCategories,
            )
        ).plus(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_IMAGE_RATIO.hintResId),
                modelName = DEVELOPER_SETTINGS_IMAGE_RATIO,
                value = SettingsPref.imageRatioStr,
                inputType = InputViewType.SPINNER,
            )
        ).plus(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_TEMPLATE.hintResId),
                modelName = DEVELOPER_SETTINGS_TEMPLATE,
                value = ResourceUtils.getString(template.hintRes),
                inputType = InputViewType.SPINNER,
            )
        ).plus(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_SIDE_MENU_BOLD_ICONS_TITLES.hintResId),
                modelName = DEVELOPER_SETTINGS_SIDE_MENU_BOLD_ICONS_TITLES,
                value = ResourceUtils.getString(R.string.developer_bold_icons_titles),
                inputType = InputViewType.CHECKBOX,
                checkboxSelected = SettingsPref.isBoldTextIconsInSideMenu,
            )
        ).plus(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_BOTTOM_MENU_BOLD_ICONS_TITLES.hintResId),
                modelName = DEVELOPER_SETTINGS_BOTTOM_MENU_BOLD_ICONS_TITLES,
                value = ResourceUtils.getString(R.string.developer_bold_icons_titles),
                inputType = InputViewType.CHECKBOX,
                checkboxSelected = SettingsPref.isBottomMenuBold,
                visible = template == Template.MENU_BOTTOM,
            )
        ).plus(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_BOTTOM_MENU_SHOW_TITLES.hintResId),
                modelName = DEVELOPER_SETTINGS_BOTTOM_MENU_SHOW_TITLES,
                value = ResourceUtils.getString(R.string.developer_show_titles),
                inputType = InputViewType.CHECKBOX,
                checkboxSelected = SettingsPref.isBottomMenuShowTitles,
                visible = template == Template.MENU_BOTTOM,
            )
        ).let { settings ->
            iconTextColor = ColorAttributes.resolveColor(
                SettingsPref.sideMenuIconTextColor,
                context,
                R.attr.colorMainText
            )
            // Copies the resolved icon-text color into the pending field, so a save without a pick
            // stores the resolved color.
            sideMenuIconTextColor = iconTextColor
            settings.plus(
                SettingItem(
                    title = ResourceUtils.getString(DEVELOPER_SETTINGS_SIDE_MENU_COLOR_ICONS_TITLES.hintResId),
                    modelName = DEVELOPER_SETTINGS_SIDE_MENU_COLOR_ICONS_TITLES,
                    value = ResourceUtils.getString(R.string.developer_color_icons_titles),
                    inputType = InputViewType.CLICK,
                    visible = template == Template.SIDE_MENU,
                )
            )
        }.let { settings ->
            sideMenuBackgroundColor = ColorAttributes.resolveColor(
                SettingsPref.sideMenuBackgroundColor,
                context,
                R.attr.colorPrimary
            )
            // As with the icon color, the resolved background color becomes the pending value
            // before any pick.
            settings.plus(
                SettingItem(
                    title = ResourceUtils.getString(DEVELOPER_SETTINGS_SIDE_MENU_COLOR_BACKGROUND.hintResId),
                    modelName = DEVELOPER_SETTINGS_SIDE_MENU_COLOR_BACKGROUND,
                    value = ResourceUtils.getString(R.string.developer_background_color),
                    inputType = InputViewType.CLICK,
                    visible = template == Template.SIDE_MENU,
                )
            )
        }.plus(
            SettingItem(
                title = ResourceUtils.getString(DEVELOPER_SETTINGS_REGISTRATION_CODE.hintResId),
                modelName = DEVELOPER_SETTINGS_REGISTRATION_CODE,
                value = SettingsPref.applicationUUID ?: "",
                inputType = InputViewType.CLICK,
                visible = template == Template.SIDE_MENU,
            )
        ).let { settings ->
            requireBinding().titleList.apply {
                // Only the five spinner rows get a selection listener; any other name gets null.
                setSpinnerListenerCreator { name ->
                    when (name) {
                        DEVELOPER_SETTINGS_APP_TYPE ->
                            ActivityFieldListener()
                        DEVELOPER_SETTINGS_THEME ->
                            ThemeListener()
                        DEVELOPER_SETTINGS_TEMPLATE ->
                            TemplateListener()
                        DEVELOPER_SETTINGS_IMAGE_RATIO ->
                            ImageRatioListener()
                        DEVELOPER_MENU_ITEMS_DESCRIPTION_COUNT_ROWS ->
                            MaxRowsListener()
                        else -> null
                    }
                }
                // Spinner entries come from SpinnerItemsProvider. The listeners treat the selected
                // position as an index into their own value lists, so both must keep the same
                // order.
                setSpinnerItemsCreator(SpinnerItemsProvider)

                // Only CLICK and CLICK_NEW rows are routed here by name; other names fall through
                // to Unit.
                setClickListener { name ->
                    when (name) {
                        // Opens at iconTextColor as it was resolved when the view was created, not
                        // at the pending field.
                        DEVELOPER_SETTINGS_SIDE_MENU_COLOR_ICONS_TITLES -> openColorPicker(
                            iconTextColor,
                            DEVELOPER_SETTINGS_SIDE_MENU_COLOR_ICONS_TITLES,
                        )
                        DEVELOPER_SETTINGS_SIDE_MENU_COLOR_BACKGROUND -> openColorPicker(
                            sideMenuBackgroundColor,
                            DEVELOPER_SETTINGS_SIDE_MENU_COLOR_BACKGROUND,
                        )
                        // The accent picker asks ColorUtils for the current accent each time
                        // instead of reading the pending accentColor field.
                        DEVELOPER_SETTINGS_ACCENT_COLOR -> openColorPicker(
                            ColorUtils.getAccentColor(this@DeveloperSettingsFragment.context),
                            DEVELOPER_SETTINGS_ACCENT_COLOR,
                        )
                        // Opens the system app-details screen for this package, built from a
                        // "package" scheme URI with the package name.
                        DEVELOPER_SYSTEM_SETTINGS -> Intent().apply {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            data = Uri.fromParts("package", DomainUtils.getPackageName(), null)
                        }.let { intent ->
                            ContextCompat.startActivity(requireContext(), intent, null)
                        }
                        // Does nothing when no UUID is stored. Otherwise it copies the UUID as
                        // plain text to the clipboard and shows an info dialog that calls
                        // RegistrationCodeCallback when dismissed.
                        DEVELOPER_SETTINGS_REGISTRATION_CODE -> SettingsPref.applicationUUID?.let { code ->
                            (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText("", code))
                            this@DeveloperSettingsFragment.showInfoDialog(
                                R.string.developer_template_registration_code_dialog,
                                onDismiss = RegistrationCodeCallback,
                            )
                        }
                        else -> Unit
                    }
                }
                // The icons are set after setItems, so the rows they target already exist in the
                // list.
                setItems(null, settings)
                apply {
                    setIcon(
                        DEVELOPER_SETTINGS_ACCENT_COLOR,
                        createColorDrawable(ColorUtils.getAccentColor(this@DeveloperSettingsFragment.context))
                    )
                    setIcon(
                        DEVELOPER_SETTINGS_SIDE_MENU_COLOR_ICONS_TITLES,
                        createColorDrawable(iconTextColor)
                    )
                    setIcon(
                        DEVELOPER_SETTINGS_SIDE_MENU_COLOR_BACKGROUND,
                        createColorDrawable(sideMenuBackgroundColor)
                    )
                }
            }

            requireBinding().resetSettingsButton.setOnClickListener(::onResetClick)
            requireBinding().changeSettingsButton.setOnClickListener(::onSaveClick)
        }
    }

    override fun showProgress() {
        requireBinding().progress.root.setVisibleAnimated(true)
    }

    /**
     * Updates the pending color for one of the three color rows and refreshes that row's swatch;
     * any other name returns without changes. The safe call on binding means the field is still
     * updated when the view is gone, but no icon is set.
     */
    fun onColorPicked(name: TextDataModelName, color: Int) {
        when (name) {
            DEVELOPER_SETTINGS_ACCENT_COLOR -> accentColor = color
            DEVELOPER_SETTINGS_SIDE_MENU_COLOR_ICONS_TITLES -> sideMenuIconTextColor = color
            DEVELOPER_SETTINGS_SIDE_MENU_COLOR_BACKGROUND -> sideMenuBackgroundColor = color
            else -> return
        }
        binding?.titleList?.setIcon(name, createColorDrawable(color))
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    /**
     * Adapts a row's settings to TitleListItem. The value is returned as the row's message, and
     * the defaults give a visible, unchecked EDIT row.
     */
    class SettingItem(
        override val title: String,
        override val modelName: TextDataModelName,
        private val value: String,
        private val inputType: InputViewType = InputViewType.EDIT,
        private val checkboxSelected: Boolean = false,
        private val visible: Boolean = true,
    ) : TitleListItem {
        override fun getInputViewType(): InputViewType = inputType
        override fun getMessage() = value
        override fun isCheckboxSelect() = checkboxSelected
        override fun isVisible() = visible
    }

    /**
     * Stores the chosen template by position in Template.values() and re-applies the visibility
     * rules used in onViewCreated. Bottom-menu rows show only for MENU_BOTTOM, and the side-menu
     * color and registration rows show only for SIDE_MENU.
     */
    inner class TemplateListener : ItemSelectListener {
        override fun onItemSelected(item: String, position: Int) {
            template = Template.values()[position].also { newTemplate ->
                requireBinding().titleList.apply {
                    setItemVisible(
                        isVisible = newTemplate == Template.MENU_BOTTOM,
                        name = DEVELOPER_SETTINGS_BOTTOM_MENU_BOLD_ICONS_TITLES
                    )
                    setItemVisible(
                        isVisible = newTemplate == Template.MENU_BOTTOM,
                        name = DEVELOPER_SETTINGS_BOTTOM_MENU_SHOW_TITLES
                    )
                    setItemVisible(
                        isVisible = newTemplate == Template.SIDE_MENU,
                        name = DEVELOPER_SETTINGS_SIDE_MENU_COLOR_ICONS_TITLES
                    )
                    setItemVisible(
                        isVisible = newTemplate == Template.SIDE_MENU,
                        name = DEVELOPER_SETTINGS_SIDE_MENU_COLOR_BACKGROUND
                    )
                    setItemVisible(
                        isVisible = newTemplate == Template.SIDE_MENU,
                        name = DEVELOPER_SETTINGS_REGISTRATION_CODE
                    )
                }
            }
        }
    }

    /**
     * Position indexes ImageRatioSource.getRatioValues(). A position outside that list throws
     * instead of being ignored.
     */
    inner class ImageRatioListener : ItemSelectListener {
        override fun onItemSelected(item: String, position: Int) {
            imageRatioStr = ImageRatioSource.getRatioValues()[position]
        }
    }

    /**
     * Maps the spinner position onto the ActivityField enum order.
     */
    inner class ActivityFieldListener : ItemSelectListener {
        override fun onItemSelected(item: String, position: Int) {
            activityField = ActivityField.values()[position]
        }
    }

    /**
     * Maps the spinner position onto the ThemePref.Theme enum order. The theme name is only
     * written on save.
     */
    inner class ThemeListener : ItemSelectListener {
        override fun onItemSelected(item: String, position: Int) {
            theme = ThemePref.Theme.values()[position]
        }
    }

    /**
     * Finds the choices key whose display value equals the selected text. No match makes the [0]
     * access throw. If several keys share that text, the first in the map's iteration order wins.
     */
    inner class MaxRowsListener : ItemSelectListener {
        override fun onItemSelected(item: String, position: Int) {
            maxRowDescription = ShowingOptions.INSTANCE.choices
                .filter { it.value == item }.keys.toList()[0]
        }
    }
}
