package offers

/** The host activity's views that show the current location and its loading state. */
interface UpdateView {
    /**
     * MenuFragment casts its host activity to this type and throws if the activity does not
     * implement it.
     */
    fun update()
    fun refresh()
    fun hideProgress()
    fun refreshAddress()
}
