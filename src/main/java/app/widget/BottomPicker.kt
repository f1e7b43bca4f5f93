/*
 * A frame layout that shows a list of items on a wheel, with done and cancel buttons. showPicker
 * does the work: it turns each item into a label, moves the wheel to the preselected item and
 * wires both buttons. showStrings and showWithoutDegree only set options and then pass everything
 * to it. The click handlers hold on to the list passed in, and each call replaces the handlers
 * from the call before.
 */
package app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.bottomdialog.bindView
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.base.view.wheelPicker.WheelPicker
import ru.NorneNo.EssentukiShawerma.R

class BottomPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

	private val picker: WheelPicker by bindView(R.id.bottomPickerPicker)
	private val done: BaseTextView by bindView(R.id.bottomPickerDone)
	private val cancel: BaseTextView by bindView(R.id.bottomPickerCancel)

	init {
		View.inflate(context, R.layout.custom_bottom_picker, this)
	}

	fun showPicker(
		data: List<Any>,
		selected: Any?,
		textProvider: ((Any) -> String)?,
		cancelListener: () -> Unit,
		selectListener: (Any?) -> Unit
	) {
		// Labels come from textProvider when it is given, otherwise from the item's string form,
		// so wheel positions match data indices one for one.
		picker.setData(data.map { textProvider?.invoke(it) ?: "$it" })
		if (selected != null) {
			// indexOf compares with equals, and a selected value that is not in the list gives -1,
			// so the wheel stays where setData left it.
			val selectedIndex = data.indexOf(selected)
			// Index 0 needs no move: setData has just put the wheel there.
			if (selectedIndex > 0) {
				picker.selectPosition(selectedIndex, false)
			}
		}
		done.setOnClickListener {
			val value = picker.getCurrentItemPosition()
			// A negative or out-of-range position makes the click do nothing; on an empty list
			// every position is out of range.
			if (value >= 0 && data.size > value) {
				selectListener(data[value])
			}
		}
		cancel.setOnClickListener {
			cancelListener()
		}
	}

	fun showStrings(
		data: List<String>,
		selected: String?,
		cancelListener: () -> Unit,
		selectListener: (Any?) -> Unit
	) {
		showPicker(
			data = data,
			selected = selected,
			textProvider = null,
			cancelListener = cancelListener,
			selectListener = selectListener
		)
	}

	fun showWithoutDegree(
		data: List<Any>,
		selected: Any?,
		textProvider: ((Any) -> String)?,
		cancelListener: () -> Unit,
		selectListener: (Any?) -> Unit
	) {
		// Nothing here turns degree back on, so it stays off for later showPicker calls on the
		// same view.
		picker.setDegreeEnabled(false)
		showPicker(
			data = data,
			selected = selected,
			textProvider = textProvider,
			cancelListener = cancelListener,
			selectListener = selectListener
		)
	}
}
