/*
 * Extension helpers for Android views that lazily bind views by id, change size, visibility,
 * padding and text limits, manage the soft keyboard, and build rounded shadow backgrounds. The
 * height helpers form one chain: expandHeight and collapseHeight pick target heights,
 * animateHeight drives a ValueAnimator, and each frame writes the new height back through
 * setHeight. The lazy binders and createLazyNone use unsynchronized lazies, so they expect to be
 * read on one thread only.
 */
package app.bottomdialog

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StyleRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.crashlytics.CrashlyticsManager
import com.norneno.domain.utility.RealMetricsUtils
import com.google.android.material.appbar.AppBarLayout
import metrics.ScreenHeightRatio
import ru.NorneNo.EssentukiShawerma.R

/**
 * Lazily binds the view with the given id of this Activity
 *
 * @param id The view id
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> Activity.bindView(@IdRes id: Int): Lazy<T> {
    // The lookup runs on first read and its result is cached, so the first read must come after
    // the layout is in place.
    return createLazyNone { findViewById<View>(id) as T }
}

/**
 * Lazily binds the child view with the given id of this view
 *
 * @param id The view id
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> View.bindView(@IdRes id: Int): Lazy<T> {
    return createLazyNone { findViewById<View>(id) as T }
}

/**
 * The one-argument setTextAppearance exists only from API 23, so older devices use the overload
 * that takes a Context.
 */
fun TextView.setTextAppearanceCompat(@StyleRes resId: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setTextAppearance(resId)
    } else {
        setTextAppearance(context, resId)
    }
}

/**
 * Reads TextView's private mListeners field by reflection and empties it if it is an ArrayList,
 * which drops every TextWatcher on the field, including those added by addTextChangedListener
 * below. If the field is missing or cannot be read, the error is logged and the listeners stay.
 */
fun EditText.clearTextListeners() {
    try {
        val declaredField = TextView::class.java.getDeclaredField("mListeners")
        declaredField.isAccessible = true
        (declaredField.get(this) as? ArrayList<*>)?.clear()
    } catch (e: Exception) {
        CrashlyticsManager.logThrowable(e)
    }
}

/**
 * NONE mode skips locking, so a value read from two threads at once may be computed twice.
 */
fun <T> createLazyNone(initializer: () -> T) = lazy(
    LazyThreadSafetyMode.NONE, initializer
)

fun View.setWidth(width: Int) {
    // Assigning layoutParams back, not only mutating them, makes the view request a new layout.
    layoutParams = layoutParams.apply {
        this.width = width
    }
}

fun View.setHeight(height: Int) {
    layoutParams = layoutParams.apply {
        this.height = height
    }
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.setVisibilityState(isVisible: Boolean, useInvisible: Boolean = false) {
    // Visible shows the view; otherwise useInvisible picks INVISIBLE, which keeps its space, over
    // GONE, which frees it.
    if (isVisible) show() else if (useInvisible) invisible() else hide()
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * If the current listener is already a FocusChangeListenerChain, the new one is added to it.
 * Otherwise a new chain is made, any existing listener is added first, and the chain replaces it,
 * so earlier listeners stay attached.
 */
fun View.addFocusListener(listener: View.OnFocusChangeListener, prepend: Boolean = false) {
    val current = onFocusChangeListener
    if (current != null && current is FocusChangeListenerChain) {
        current.addListener(listener, prepend)
    } else {
        val chain = FocusChangeListenerChain()
        if (current != null) {
            chain.addListener(current, false)
        }
        chain.addListener(listener, prepend)
        onFocusChangeListener = chain
    }
}

fun AppBarLayout.getAppBarBehavior(): AppBarLayout.Behavior? {
    // Returns null when the bar is not inside a CoordinatorLayout or its behavior is not an
    // AppBarLayout.Behavior.
    return (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AppBarLayout.Behavior
}

fun View.addLayoutListener(onLayoutChange: () -> Unit) {
    addOnLayoutChangeListener(ViewLayoutChangeListener(context, onLayoutChange))
}

fun CompoundButton.toggleChecked() {
    isChecked = !isChecked
}

fun View.pulse() {
    // Clearing first lets a repeated tap restart the pulse instead of stacking animations.
    clearAnimation()
    val duration = 150L

    val animation = ScaleAnimation(
        1f, .95f,
        1f, .95f,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        // With REVERSE and one repeat, the view shrinks to 95% about its center over 150 ms, then
        // grows back over another 150 ms, 300 ms in all.
        repeatMode = Animation.REVERSE
        repeatCount = 1
        this.duration = duration
    }
    startAnimation(animation)
}

fun View.setFullScreenHeight() {
    val params = layoutParams
    // The real screen height is divided by the configured ratio and truncated; for example, 2400
    // px with a ratio of 2 gives 1200.
    val sHeightPix = RealMetricsUtils.getHeight(context) / ScreenHeightRatio.getRatio()
    params?.height = sHeightPix.toInt()
    // The params are changed in place rather than reassigned, so an explicit layout request is
    // needed.
    requestLayout()
}

fun TextView.setMaxLength(maxLength: Int) {
    // Any earlier length filter is dropped and the others are kept, so calling this twice leaves
    // one limit, the latest.
    val newFilters = filters.filter { it !is InputFilter.LengthFilter }.toMutableList().apply {
        add(InputFilter.LengthFilter(maxLength))
    }
    filters = newFilters.toTypedArray()
}

fun EditText.setTextAndMoveCursor(text: String?) {
    this.setText(text ?: "")
    // The cursor goes to the end of the text as kept, which a length filter may have cut; a null
    // text is shown as empty with the cursor at 0.
    setSelection(this.text.length)
}

/**
 * Each default reads the current padding, so a call naming only top changes just that side.
 */
fun View.setPaddingValues(
    left: Int = paddingLeft,
    top: Int = paddingTop,
    right: Int = paddingRight,
    bottom: Int = paddingBottom
) {
    setPadding(left, top, right, bottom)
}

fun EditText.addTextChangedListener(onlyWhenFocused: Boolean = false, onTextChanged: (text: String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) = Unit
        override fun beforeTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {
            cs?.let {
                // isFocused is checked on each change, so with onlyWhenFocused set, text set by
                // code while another view has focus is not reported.
                if (!onlyWhenFocused || isFocused) {
                    onTextChanged(it.toString())
                }
            }
        }
    })
}

fun View.setShadowBackground(
    cornerRadius: Float,
    shadowRadius: Float,
    isSelectable: Boolean = false,
    backgroundColor: Int = Color.TRANSPARENT
) {
    // The shadow color comes from the theme's colorShadow attribute.
    applyShadowBackground(
        shadowColor = getAttrColor(context, R.attr.colorShadow),
        cornerRadius = cornerRadius,
        shadowRadius = shadowRadius,
        isSelectable = isSelectable,
        backgroundColor = backgroundColor
    )
}

fun View.applyShadowBackground(
    shadowColor: Int,
    cornerRadius: Float,
    shadowRadius: Float,
    isSelectable: Boolean = false,
    backgroundColor: Int = Color.TRANSPARENT,
    dx: Float = 0f,
    dy: Float = 0f
) {
    // RoundRectShape takes eight radii, an x and a y for each of the four corners, all set to the
    // same value here.
    val mCornerRadius = FloatArray(8) { cornerRadius }

    //when a background color is given, draw it first as the view's background
    if (backgroundColor != Color.TRANSPARENT) {
        background = ShapeDrawable(RoundRectShape(mCornerRadius, null, null)).apply {
            paint.color = backgroundColor
        }
    }
    // With no background and a transparent backgroundColor, nothing is changed.
    val currentBackground = background ?: return

    //layer drawable for shadow
    val itemBackgroundDrawable = ShapeDrawable()

    // dx and dy go through dpToPx, while shadowRadius is passed to the paint as given.
    itemBackgroundDrawable.paint.setShadowLayer(shadowRadius, dpToPx(context, dx), dpToPx(context, dy), shadowColor)

    itemBackgroundDrawable.shape = RoundRectShape(mCornerRadius, null, null)

    // Up to API 27, hardware rendering does not draw paint shadow layers on shapes, so the view
    // falls back to a software layer.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, itemBackgroundDrawable.paint)
    }

    val finalDrawable = LayerDrawable(arrayOf<Drawable>(itemBackgroundDrawable, currentBackground)).apply {
        // The shadow layer is inset 1 px on each side, with the original background drawn over it.
        setLayerInset(0, 1, 1, 1, 1)
    }

    if (!isSelectable) {
        background = finalDrawable
    } else {
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), finalDrawable)
            // The empty state set matches any state, so it must be added after the selected state
            // or it would always win.
            addState(IntArray(0), currentBackground)
        }
    }
}

fun View.showKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let { inputMethodManager ->
        if (windowToken != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
    }
}

fun View.toggleKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
}

fun View.measureHeightForWidth(): Int {
    // Width is fixed to the current width, and a height spec of 0 is UNSPECIFIED, so
    // measuredHeight is the height the content wants at that width.
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0)
    return measuredHeight
}

fun View.expandHeight(interpolator: TimeInterpolator, duration: Long): ValueAnimator {
    return animateHeight(height, measureHeightForWidth(), interpolator, duration)
}

fun View.collapseHeight(interpolator: TimeInterpolator, duration: Long): ValueAnimator {
    return animateHeight(height, 0, interpolator, duration)
}

fun View.animateHeight(fromHeight: Int, toHeight: Int, interpolator: TimeInterpolator, duration: Long): ValueAnimator {
    // The animator starts at once and is returned so callers can cancel it or add listeners.
    return ValueAnimator.ofInt(fromHeight, toHeight).apply {
        addUpdateListener { onHeightAnimationUpdate(it) }
        this.duration = duration
        this.interpolator = interpolator
        start()
    }
}

private fun View.onHeightAnimationUpdate(animator: ValueAnimator) {
    // Each frame goes through setHeight, which reassigns layoutParams and triggers a new layout.
    setHeight(animator.animatedValue as Int)
}
