package app.entries

/** Row kinds of the expandable menu list. */
interface FoodEntry

/**
 * Marker interfaces: rows pass CategoryFood values as group and child entries.
 */
interface CategoryGroupEntry

interface CategoryChildEntry
