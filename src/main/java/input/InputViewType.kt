package input

/** How a form row is filled: typed, ticked, picked from a list, or by a tap that opens something. */
enum class InputViewType { EDIT, CHECKBOX, SPINNER, CLICK, CLICK_NEW, TEXT }

/** Hears the item picked in a list row; implement either form. */
interface SpinnerSelectListener {
    fun onItemSelected(position: Int) = Unit

    /**
     * Forwards to the position form, so an implementer overrides one; overriding neither ignores
     * the pick.
     */
    fun onItemSelected(item: String, position: Int) = onItemSelected(position)
}

typealias ItemSelectListener = SpinnerSelectListener
