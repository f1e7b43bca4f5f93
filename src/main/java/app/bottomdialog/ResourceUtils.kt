/*
 * Gives access to strings, dimensions, the router and the event bus through App.instance and
 * singletons, so code without a Context can reach them. Strings go through TranslateStringManager.
 * The many top-level functions and the navigator property are aliases of these same calls.
 */
package app.bottomdialog

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.norneno.domain.App
import com.norneno.domain.managers.TranslateStringManager
import eventbus.EventBusManager

/** Resources of the running app, reachable without a Context. */
object ResourceUtils {

    /** The text the chain's server sends for this name, else the bundled one. */
    @JvmStatic
    fun getString(@StringRes id: Int): String = TranslateStringManager.getTranslateString(id)

    fun getStringRes(@StringRes id: Int): String = getString(id)

    /** The plural form of [id] for [quantity], formatted with [args]. */
    fun getQuantityString(@StringRes id: Int, quantity: Int, vararg args: Any): String =
        TranslateStringManager.getTranslatedQuantityString(id, quantity, *args)

    /**
     * This is in pixels, unlike getDimension below, which gives dp.
     */
    fun getDimensionPixelSize(@DimenRes id: Int): Int = App.instance.resources.getDimensionPixelSize(id)

    /** The dimension in dp. */
    fun getDimension(@DimenRes id: Int): Int =
        (App.instance.resources.getDimension(id) / App.instance.resources.displayMetrics.density).toInt()

    /**
     * Every router accessor returns Router.getInstance(), so any of them can be used in place of
     * another.
     */
    fun getRouter(): Router = Router.getInstance()

    fun getNavigator(): Router = Router.getInstance()

    fun navigator(): Router = Router.getInstance()

    fun router(): Router = Router.getInstance()

    fun provideEventBus() = EventBusManager
}

fun string(@StringRes id: Int): String = ResourceUtils.getString(id)

fun resString(@StringRes id: Int): String = ResourceUtils.getString(id)

fun Int.getString(): String = ResourceUtils.getString(this)

fun Int.asString(): String = ResourceUtils.getString(this)

/**
 * The JVM name keeps this extension from clashing with resString(Int) above, since both would
 * compile to the same static method.
 */
@JvmName("resStringOf")
fun Int.resString(): String = ResourceUtils.getString(this)

fun resourceString(@StringRes id: Int): String = ResourceUtils.getString(id)

fun getStringResource(@StringRes id: Int): String = ResourceUtils.getString(id)

val navigator: Router
    /**
     * The JVM name keeps this getter from clashing with the top-level getNavigator() function.
     */
    @JvmName("navigatorProperty") get() = Router.getInstance()

fun getRouter(): Router = Router.getInstance()

fun getNavigator(): Router = Router.getInstance()

fun getDimenPixels(@DimenRes id: Int): Int = ResourceUtils.getDimensionPixelSize(id)

fun dimenSize(@DimenRes id: Int): Int = ResourceUtils.getDimensionPixelSize(id)

/**
 * Uses the given context's resources instead of App.instance.
 */
fun getDimensionPixelSize(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)

fun Context.getDimenPx(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)
