/*
 * Small helpers for views, collections, bundles and toasts used across the app. Focus events fan
 * out through one ordered listener list, and layout changes are filtered so a block runs only when
 * the view's size or the configuration really changes. Many top-level functions are aliases that
 * forward to a few shared implementations: bundle reads go through BundleUtils, visibility changes
 * through setVisibilityState, and view binding through the View.bindView extension, so a change
 * there reaches every alias.
 */
package app.bottomdialog

import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.annotation.IdRes
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.ui.loadmore.BaseListAdapter
import java.io.Serializable
import android.os.Bundle
import android.os.Parcelable
import kotlin.reflect.KClass

/** Forwards focus changes to every listener added, in order. */
class FocusChangeListenerChain : View.OnFocusChangeListener {
    /**
     * Call order is list order; prepended listeners run before every listener added earlier.
     */
    private val listeners = mutableListOf<View.OnFocusChangeListener>()

    fun addListener(listener: View.OnFocusChangeListener, prepend: Boolean) {
        if (prepend) listeners.add(0, listener) else listeners.add(listener)
    }

    /**
     * Every listener gets the same view and flag; an exception thrown by one stops the ones after
     * it.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) = listeners.forEach { it.onFocusChange(v, hasFocus) }
}

/** Runs the block when the view's bounds or the screen configuration change. */
class ViewLayoutChangeListener(context: Context, private val onLayoutChange: () -> Unit) : View.OnLayoutChangeListener {
    /**
     * Kept as a copy, so later changes to the live resources configuration cannot alter this
     * baseline.
     */
    private var configuration = Configuration(context.resources.configuration)

    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        val current = v.resources.configuration
        // Only width and height are compared, not position. For example, l=0,r=100 after
        // ol=10,or=110 is width 100 both times, so a pure move does nothing. diff returns a bit
        // mask of changed fields, so any non-zero value, such as an orientation change, also fires
        // the block.
        if (r - l != or - ol || b - t != ob - ot || current.diff(configuration) != 0) {
            // The new baseline is stored before the block runs, so each later call compares
            // against the latest configuration.
            configuration = Configuration(current)
            onLayoutChange()
        }
    }
}

fun View.onLayoutChanged(block: () -> Unit) = addLayoutListener(block)

fun View.gone() = hide()

fun View.isViewVisible(): Boolean = isVisible()

fun View.setVisible(visible: Boolean) = setVisibilityState(visible)

fun View.setTextVisible(visible: Boolean) = setVisibilityState(visible)

fun View.booleanToDefaultVisibility(visible: Boolean) = setVisibilityState(visible)

/**
 * Cancelling first drops a running fade-out together with its end action, which Android runs only
 * when an animation ends normally, so a view made visible again is not hidden afterwards.
 */
fun View.setVisibleAnimated(visible: Boolean) {
    animate().cancel()
    if (visible) {
        // Starting fully transparent is what makes the fade-in visible when the view was already
        // shown.
        alpha = 0f
        show()
        animate().alpha(1f).start()
    } else {
        // The view is hidden only when the fade ends, so it keeps its layout space until then.
        animate().alpha(0f).withEndAction { hide() }.start()
    }
}

fun Collection<*>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/**
 * A nullable receiver can only reach this extension, so null counts as empty; on a non-null
 * collection the member isEmpty is called instead, with the same result.
 */
fun Collection<*>?.isEmpty(): Boolean = isNullOrEmpty()

/**
 * Empty means getDataCount returns zero, whatever other rows the adapter shows.
 */
fun BaseListAdapter.isEmpty(): Boolean = getDataCount() == 0

object ListUtils {
    fun isEmpty(collection: Collection<*>?): Boolean = collection.isNullOrEmpty()

    fun isNotEmpty(collection: Collection<*>?): Boolean = !collection.isNullOrEmpty()

    /**
     * False for negative indexes and for size itself; for a three-item list, 2 is valid and 3 is
     * not.
     */
    fun isValidIndex(list: List<*>, index: Int): Boolean = index in list.indices
}

object MessageUtils {
    /** Shows [text] as a toast; duration 0 is short, 1 is long. */
    fun showMessage(fragment: Fragment, @StringRes text: Int, duration: Int) {
        // A fragment without a context, such as one not attached, shows nothing.
        val context = fragment.context ?: return
        // Any duration other than 0, for example 2, gives the long toast.
        Toast.makeText(context, text, if (duration == 0) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
    }
}

object BundleUtils {
    /**
     * A missing key and a value of another class both give null. The unchecked cast only ever sees
     * values that passed isInstance, and the one-argument read is the one deprecated on newer
     * Android versions.
     */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    fun <T : Serializable> getSerializable(bundle: Bundle, key: String, clazz: KClass<T>): T? =
        bundle.getSerializable(key)?.takeIf { clazz.isInstance(it) } as T?

    fun <T : Serializable> getSerializableValue(bundle: Bundle, key: String, clazz: KClass<T>): T? =
        getSerializable(bundle, key, clazz)

    fun <T : Serializable> getSerializableCompat(bundle: Bundle, key: String, clazz: KClass<T>): T? =
        getSerializable(bundle, key, clazz)

    /**
     * Same as getParcelable; the Compat name adds nothing.
     */
    fun <T : Parcelable> getParcelableCompat(bundle: Bundle, key: String, clazz: KClass<T>): T? =
        getParcelable(bundle, key, clazz)

    /**
     * Follows the same rules as getSerializable: null when the key is missing or when the stored
     * object is not a clazz instance.
     */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    fun <T : Parcelable> getParcelable(bundle: Bundle, key: String, clazz: KClass<T>): T? =
        bundle.getParcelable<Parcelable>(key)?.takeIf { clazz.isInstance(it) } as T?
}

/**
 * Bundle's own getSerializable takes only a key, so this two-argument extension never shadows the
 * member.
 */
fun <T : Serializable> Bundle.getSerializable(key: String, clazz: KClass<T>): T? = BundleUtils.getSerializable(this, key, clazz)

fun <T : Parcelable> Bundle.getParcelable(key: String, clazz: KClass<T>): T? = BundleUtils.getParcelable(this, key, clazz)

fun <T : View> bindView(parent: View, @IdRes id: Int): Lazy<T> = parent.bindView(id)

object ViewUtils {
    fun <T : View> bindView(parent: View, @IdRes id: Int): Lazy<T> = parent.bindView(id)
}

fun <T : Serializable> Bundle.takeSerializable(key: String, clazz: KClass<T>): T? = BundleUtils.getSerializable(this, key, clazz)

fun <T : Serializable> Bundle.getSerializableCompat(key: String, clazz: KClass<T>): T? = BundleUtils.getSerializable(this, key, clazz)

/**
 * The class comes from the type argument, as in bundle.serializable<MyType>("key").
 */
inline fun <reified T : Serializable> Bundle.serializable(key: String): T? = BundleUtils.getSerializable(this, key, T::class)

fun <T : Parcelable> Bundle.takeParcelable(key: String, clazz: KClass<T>): T? = BundleUtils.getParcelable(this, key, clazz)

/**
 * Same result as isNotNullOrEmpty: false for null and for empty.
 */
fun Collection<*>?.hasItems(): Boolean = !isNullOrEmpty()
