/*
 * Binds one title-list row from a TitleListItem: its icon, text input, country flag and
 * visibility. Phone rows get extra handling. A mask watcher is installed, focus swaps the flag for
 * the icon, and a delayed key check calls clearListener when deleting empties the number near the
 * country prefix. clearListener is owned by the caller, and tapping the flag also invokes it.
 * Equality and hashing depend only on the wrapped itemView.
 */
package app.titlelist

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import app.bottomdialog.bindView
import app.bottomdialog.setVisibilityState
import app.bottomdialog.toggleKeyboard
import app.options.EditTextFormatter
import app.options.PhoneMaskBinder
import com.norneno.data.dto.TextDataType
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.domain.managers.TextDataManager
import com.norneno.domain.utility.PhoneFormatUtils
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.inputView.TextInputView
import ru.NorneNo.EssentukiShawerma.R

class TitleListHolder(
        val itemView: View
) {

    val iconView: ImageView by bindView(itemView, R.id.title_list_item_icon)
    val inputView: TextInputView by bindView(itemView, R.id.title_list_item_text)
    val dividerView: View by bindView(itemView, R.id.title_list_item_divider)
    val countryView: BaseTextView by bindView(itemView, R.id.title_list_item_emoji)

    var clearListener: (() -> Unit)? = null

    /**
     * While focused, the flag shows and the icon hides; losing focus reverses this.
     */
    private fun setFocusedState(state: Boolean) {
        countryView.setVisibilityState(state)
        iconView.setVisibilityState(!state)
    }

    /**
     * Reads and writes the input's text directly; the holder keeps no copy.
     */
    var value: String
        get() = inputView.textValue
        set(value) {
            inputView.setValue(value, false)
        }

    fun bind(model: TitleListItem,
             dataManager: TextDataManager) {

        val modelName = model.modelName
        val formatId = model.phoneFormatId

        // Any of the four phone model names, or a PHONE text type, turns on phone handling.
        if (modelName == TextDataModelName.SENDER_PHONE_NUMBER ||
                modelName == TextDataModelName.RECIPIENT_PHONE_NUMBER ||
                modelName == TextDataModelName.CLIENT_PHONE ||
                modelName == TextDataModelName.CANDIDATE_PHONE ||
                model.textDataType() == TextDataType.PHONE) {

            val phoneFormat = LocationPref.getPhoneFormatById(formatId)
            val country = phoneFormat?.country
            val newFormat = PhoneFormatUtils.getPhoneFormatById(model.forcePhoneMask(), formatId)
            val watcher = PhoneMaskBinder.createWatcher(newFormat, inputView.editView)

            inputView.setPhoneWatcher(watcher)

            // The input mode changes only when a mask watcher was actually created.
            if (watcher != null) {
                inputView.setInputMode(0, false)
            }

            // Add focus state change listener to handle country|icon views
            inputView.setEditTextFocusListener { hasFocus ->
                setFocusedState(hasFocus)
            }

            // fix icons on delete
            val handler = Handler(Looper.getMainLooper())
            // A placeholder so the first removeCallbacks call has a runnable to remove.
            var workRunnable = Runnable {
                // do nothing
            }

            // Each key event cancels the pending check and schedules a new one 400 ms later, so
            // only the last key in a burst is checked. Returning false lets the EditText still
            // handle the key.
            inputView.editView.setOnKeyListener { _, keyCode, event ->
                handler.removeCallbacks(workRunnable)

                workRunnable = Runnable {
                    // check delete
                    if ( keyCode == KeyEvent.KEYCODE_DEL) {

                        // clear last to reset
                        if (watcher?.unmaskedText().isNullOrEmpty()) {
                            val pos = inputView.editView.selectionStart

                            // country code + (\
                            val countryLength = (country?.code?.length ?: 3) + 2
                            if (pos <= countryLength) {
                                clearListener?.invoke()
                            }
                        }
                    }
                }

                handler.postDelayed(workRunnable, 400)

                false
            }

            // The flag text is set only for phone rows.
            countryView.text = country?.flag
        }

        // Set icon
        val iconRes = if (model.icon != 0) model.icon else dataManager.getIcon(modelName)

        iconView.setImageResource(iconRes)

        // Referral code field setup
        if (modelName == TextDataModelName.CLIENT_REFERRAL_CODE) {
            EditTextFormatter.setTextAllCaps(inputView.editView)
            inputView.setInputMode(0, false)
        }

        inputView.setTitleHint(model.title)

        inputView.showMessage(model.getMessage())

        inputView.setSwitchClick(model.switchClick())
        inputView.setRequired(model.requiredModel())

        model.textValueBold()?.also {
            inputView.setTextValueBold(it)
        }

        if (model.textColor() != 0) {
            inputView.setTextColor(model.textColor())
        }

        // The model's visibility decides whether the whole row is shown.
        itemView.setVisibilityState(model.isVisible())

        // Set for every row, not only phone rows.
        countryView.setOnClickListener {
            clearListener?.invoke()
        }
    }

    /**
     * Changes both the row and its input, unlike bind, which sets only the row.
     */
    fun setVisible(visible: Boolean) {
        itemView.setVisibilityState(visible)
        inputView.setVisibilityState(visible)
    }

    fun focusInput() {
        inputView.requestInputFocus(true, true)

        // The keyboard toggle runs on the main looper 500 ms after the focus request.
        Handler(Looper.getMainLooper()).postDelayed({
            inputView.toggleKeyboard()
        }, 500)
    }

    /**
     * Two holders wrapping the same view are equal, which matches hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TitleListHolder) return false

        if (itemView != other.itemView) return false

        return true
    }

    override fun hashCode(): Int {
        return itemView.hashCode()
    }

    override fun toString(): String {
        return "TitleListHolder(itemView=$itemView)"
    }
}
