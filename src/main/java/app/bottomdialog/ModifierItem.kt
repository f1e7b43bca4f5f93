package app.bottomdialog

object ModifierItem {
    /** True when a parameter offers no modifier groups. */
    fun isEmpty(modifiersGroupsId: List<Int>?) = modifiersGroupsId.isNullOrEmpty()
}
