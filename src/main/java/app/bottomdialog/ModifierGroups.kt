package app.bottomdialog

/**
 * Null and empty lists both count as no groups.
 */
object ModifierGroups {
    /** True when a parameter offers no modifier groups. */
    fun isEmpty(modifiersGroupsId: List<Int>?) = modifiersGroupsId.isNullOrEmpty()
}
