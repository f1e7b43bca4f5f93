/*
 * Builds a horizontal counter: a count label between two text buttons. The count setter only
 * updates the label, while taps go through change, which also tells the listener, so setting count
 * from code never calls the listener. Minus stops at 0; plus has no upper bound except
 * setCountEnabled disabling it.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import com.norneno.presentation.base.view.base.BaseTextView

/** "−  count  +" buttons; the listener gets every count the user sets. */
class CounterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val minus = button("−")
    private val countView = BaseTextView(context).apply { gravity = Gravity.CENTER }
    private val plus = button("+")
    private var listener: ((Int) -> Unit)? = null

    var count: Int = 0
        set(value) {
            field = value
            countView.text = value.toString()
        }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(minus)
        addView(countView)
        addView(plus)
        count = 0
        // At 0 a minus tap does nothing and the listener is not called.
        minus.setOnClickListener { if (count > 0) change(count - 1) }
        plus.setOnClickListener { change(count + 1) }
    }

    private fun button(text: String) = BaseTextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        // Gives a 40 dp minimum width, so at density 2.0 this is 80 px.
        minWidth = (resources.displayMetrics.density * 40).toInt()
    }

    private fun change(value: Int) {
        count = value
        listener?.invoke(value)
    }

    fun setListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    /** Enables the "+" button. */
    fun setCountEnabled(enabled: Boolean) {
        plus.isEnabled = enabled
        // A disabled plus is also dimmed to 40% so it looks inactive.
        plus.alpha = if (enabled) 1f else 0.4f
    }

    /** Shows "−" and the count only when something is counted. */
    fun setHasCount(hasCount: Boolean) {
        val visibility = if (hasCount) VISIBLE else GONE
        minus.visibility = visibility
        countView.visibility = visibility
    }
}
