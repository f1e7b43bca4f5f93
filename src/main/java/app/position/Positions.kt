package app.position

/** Where a row sits in its block: alone, first, inside or last. */
enum class PositionType { SINGLE, FIRST, MIDDLE, LAST }

/**
 * Declared in the same order as PositionType, so their ordinals line up.
 */
enum class ModifierPosition { ALONE, FIRST, INSIDE, LAST }
