package app.widget

/** A form row's text as the screens see it. */
interface TextFieldHelpers {
    fun setHint(hint: String?)
    /**
     * May return null, so callers must handle a row with no text.
     */
    fun getInputText(): String?
}
