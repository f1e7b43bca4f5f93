package expand

/** Which row the list scrolls to after collapsing: the category row itself or its top category. */
enum class ScrollPosition { PARENT, GRANDPARENT }
