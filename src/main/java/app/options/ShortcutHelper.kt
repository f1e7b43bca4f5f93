package app.options

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.bottomdialog.getDrawable
import app.bottomdialog.getSideMenuIconResId
import app.bottomdialog.getString
import app.bottomdialog.getTitleMenuResId
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.SettingsPref
import com.norneno.presentation.feature.main.activity.MainActivity
import ru.NorneNo.EssentukiShawerma.R

/**
 * Manages Android 7.1+ dynamic app shortcuts for the launcher.
 *
 * Creates rounded-icon shortcuts for standard menu destinations
 * (menu, sales, history, phone) that deep-link into main activity tabs.
 * No-ops on Android 7.0 and below.
 */
object ShortcutHelper {

    /** Installs dynamic shortcuts on Android 7.1+, otherwise no-op. */
    fun installShortcuts(context: Context) {
        // ShortcutManager and ShortcutInfo exist only from API 25, so older devices must not reach
        // buildShortcuts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) buildShortcuts(context)
    }

    /** Removes and disables all dynamic shortcuts on Android 7.1+, otherwise no-op. */
    fun uninstallShortcuts(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) removeShortcuts(context)
    }

    private fun buildShortcuts(context: Context) {
        val items: MutableList<ShortcutInfo> = ArrayList()

        // The first shortcut's label and icon follow the stored activity field, while the other
        // three are fixed.
        items.add(
            buildShortcut(
                context,
                SettingsPref.activityField.getTitleMenuResId(),
                SettingsPref.activityField.getSideMenuIconResId(false),
                MenuTypeItem.MENU
            )
        )
        items.add(buildShortcut(context, R.string.title_sales, R.drawable.side_sale, MenuTypeItem.SALE))
        items.add(buildShortcut(context, R.string.title_order_history, R.drawable.side_history, MenuTypeItem.ORDER_HISTORY))
        items.add(buildShortcut(context, R.string.title_call_us, R.drawable.side_call, MenuTypeItem.PHONE))

        val shortcutManager: ShortcutManager? = context.getSystemService(ShortcutManager::class.java)
        // setDynamicShortcuts replaces the whole set, so calling it again does not duplicate
        // entries.
        if (shortcutManager != null) shortcutManager.setDynamicShortcuts(items)
    }

    /**
     * Creates a single [ShortcutInfo] with a rounded icon and intent
     * targeting a specific main activity tab.
     */
    private fun buildShortcut(
        context: Context,
        @StringRes labelRes: Int,
        @DrawableRes iconRes: Int,
        itemType: MenuTypeItem
    ): ShortcutInfo {
        // The id is "id" plus the enum name; getShortcutIds must list the same strings or
        // disabling misses shortcuts.
        return ShortcutInfo.Builder(context, "id" + itemType.name)
            .setShortLabel(labelRes.getString())
            .setIntent(buildShortcutIntent(context, itemType))
            .setIcon(buildShortcutIcon(context, iconRes))
            .build()
    }

    /**
     * Rounds a drawable resource into a circular [Icon] bitmap for shortcuts.
     * Falls back to the app launcher icon if the drawable cannot be resolved.
     */
    private fun buildShortcutIcon(context: Context, @DrawableRes iconRes: Int): Icon {
        // A missing resource falls back to the launcher icon; the !! throws if that mipmap cannot
        // be loaded either.
        val drawable: Drawable = getDrawable(context, iconRes) ?: ContextCompat.getDrawable(context, R.mipmap.ic_icon)!!
        val roundedBitmap: Bitmap = ImageUtils.makeRoundIcon(context, drawable)
        return Icon.createWithBitmap(roundedBitmap)
    }

    /**
     * Builds an intent targeting [MainActivity] with the specified menu tab.
     */
    private fun buildShortcutIntent(context: Context, itemType: MenuTypeItem): Intent {
        val intent: Intent = Intent(context, MainActivity::class.java)
        intent.setAction(Intent.ACTION_MAIN)
        // The tab is passed by enum name, so renaming a MenuTypeItem constant changes what
        // MainActivity receives.
        intent.putExtra("EXTRA_TYPE_ITEM", itemType.name)
        intent.putExtra("EXTRA_IS_SHORT_CUT", true)
        return intent
    }

    /**
     * Hard-coded ids must match "id" + name built in buildShortcut for MENU, SALE, ORDER_HISTORY
     * and PHONE.
     */
    private fun getShortcutIds(): List<String> {
        return ArrayList(
            listOf(
                "idMENU", "idSALE", "idORDER_HISTORY",
                "id" + MenuTypeItem.PHONE
            )
        )
    }

    private fun removeShortcuts(context: Context) {
        val shortcutManager: ShortcutManager? = context.getSystemService(ShortcutManager::class.java)
        // Removal comes before disabling so dynamic entries vanish and any pinned copies become
        // unusable.
        if (shortcutManager != null) shortcutManager.removeAllDynamicShortcuts()
        val ids: List<String> = getShortcutIds()
        if (shortcutManager != null) shortcutManager.disableShortcuts(ids)
    }
}
