/*
 * Lays out a complaint form (a text field and a send button) inside this layout and limits the
 * text length. It adds a bottom margin to the field while the keyboard is up. On API 30 and later
 * it learns keyboard state when an inset animation ends; below that, focus on the field stands in
 * for the keyboard. Nothing is sent until setOnSendListener installs a handler, which then gets
 * the field's text on each press.
 */
package feedback

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.widget.Button
import android.widget.LinearLayout
import app.bottomdialog.bindView
import app.bottomdialog.dpToPx
import app.bottomdialog.setMaxLength
import app.options.DrawableFactory
import com.norneno.presentation.base.view.base.BaseEditText
import ru.NorneNo.EssentukiShawerma.R

class SendComplaintView constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val feedbackText: BaseEditText by bindView(R.id.bs_complaint_text)
    private val sendButton: Button by bindView(R.id.bs_complaint_button)

    init {
        // This inflation must come before the feedbackText accesses below, because those bound
        // views live in this inflated layout.
        View.inflate(context, R.layout.bs_send_complaint, this)
        feedbackText.background = DrawableFactory.createPressedStrokeDrawable(context)
        feedbackText.setMaxLength(595)
        // Keyboard visibility comes from inset animations on API 30+, from focus changes below that
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // DISPATCH_MODE_STOP keeps inset animations from reaching child views, and onProgress
            // passes insets through untouched. So the margin changes once, after the keyboard
            // animation finishes, not frame by frame.
            setWindowInsetsAnimationCallback(object : WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {
                override fun onProgress(insets: WindowInsets, runningAnimations: MutableList<WindowInsetsAnimation>): WindowInsets {
                    return insets
                }

                override fun onEnd(animation: WindowInsetsAnimation) {
                    super.onEnd(animation)
                    val isKeyboardVisible = rootWindowInsets.isVisible(WindowInsets.Type.ime())
                    setMarginBottom(isKeyboardVisible)
                }
            })
        } else {
            // Gaining focus sets the margin even if no keyboard actually appears, and losing focus
            // clears it.
            feedbackText.setOnFocusChangeListener(::onFeedbackFocusChange)
        }
    }

    fun setOnSendListener(listener: (String) -> Unit) {
        // Each call replaces the previous click listener, so only the latest handler receives the
        // text.
        sendButton.setOnClickListener { onSendClick(listener) }
    }

    // Leaves room below the text field while the keyboard is shown
    private fun setMarginBottom(imeVisible: Boolean) {
        val lp = feedbackText.layoutParams as ViewGroup.MarginLayoutParams
        // 170 dp goes through dpToPx; hiding the keyboard resets the margin to 0.
        lp.bottomMargin = if (imeVisible) context.dpToPx(170) else 0
        // The params have to be reassigned, because setLayoutParams requests a new layout and
        // editing lp in place would not.
        feedbackText.layoutParams = lp
    }

    private fun onFeedbackFocusChange(view: View, hasFocus: Boolean) = setMarginBottom(hasFocus)

    /**
     * Text is read at click time and passed as is, so it may be empty; no trimming happens.
     */
    private fun onSendClick(listener: (String) -> Unit) = listener.invoke(feedbackText.text.toString())

    companion object {

        fun create(context: Context): SendComplaintView {
            return SendComplaintView(context)
        }
    }
}
