/*
 * Flattens a tree of categories into RecyclerView rows and remembers which categories are open.
 * Every change, whether new data, a toggle, a collapse or expanding to a food, edits the expanded
 * id set, and then rebuild recomputes rows, pairs and position types from scratch and notifies the
 * whole list. Subclasses create and bind a holder for each row type. Toggleable holders get an
 * onToggle callback at creation that sends taps back to toggle with their current position. The
 * attached RecyclerView is held only to scroll after a change.
 */
package app.expandable

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.categories.adapter.CategoryTitleViewHolder
import app.entries.CategoryChildEntry
import app.entries.CategoryGroupEntry
import app.entries.FoodEntry
import app.position.PositionType
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.Food
import expand.ScrollPosition

/**
 * A group or child holder; the adapter sets isExpanded before each bind and then calls
 * onExpandChanged, so subclasses can react to the new state.
 */
abstract class ExpandableHolder(view: View) : RecyclerView.ViewHolder(view) {
    var isExpanded = false
    /**
     * Set in onCreateViewHolder; a holder created any other way has none, so its toggle does
     * nothing.
     */
    internal var onToggle: ((ExpandableHolder) -> Unit)? = null

    fun toggle() {
        onToggle?.invoke(this)
    }

    open fun onExpandChanged() {}
}

/**
 * Top categories whose rows open into their sub-categories and foods. In flat mode every category
 * is shown open, under title rows.
 */
abstract class ExpandableAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * For food rows, category is the category that owns the food; category rows leave food null.
     */
    private class Row(val type: Int, val category: CategoryFood?, val food: FoodEntry?, val positionType: PositionType)

    private var categories: List<CategoryFood> = emptyList()
    private var flat = false
    /**
     * Ids of open categories at any depth. A closed group keeps its children's ids here, so
     * reopening it shows them open again.
     */
    private val expanded = mutableSetOf<Int>()
    private var rows: List<Row> = emptyList()
    private var recyclerView: RecyclerView? = null

    /** Per row: (top category of a group row, sub-category of a child row). */
    var pairs: List<Pair<CategoryFood?, CategoryFood?>> = emptyList()
        private set

    abstract fun bindItem(holder: RecyclerView.ViewHolder, position: Int, item: FoodEntry?, positionType: PositionType)
    abstract fun bindGroup(holder: ExpandableHolder, position: Int, item: CategoryGroupEntry?, positionType: PositionType)
    abstract fun bindChild(holder: ExpandableHolder, position: Int, item: CategoryChildEntry?, positionType: PositionType)
    abstract fun bindGroupTitle(holder: CategoryTitleViewHolder, position: Int, item: CategoryGroupEntry?, isTitle: Boolean)
    abstract fun bindChildTitle(holder: CategoryTitleViewHolder, position: Int, item: CategoryChildEntry?, isTitle: Boolean)
    abstract fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    abstract fun createGroupHolder(parent: ViewGroup, viewType: Int): ExpandableHolder
    abstract fun createChildHolder(parent: ViewGroup, viewType: Int): ExpandableHolder
    abstract fun createEmptyHolder(parent: ViewGroup, viewType: Int): CategoryTitleViewHolder

    /**
     * Only ids still found anywhere in the new tree stay open. Flat mode ignores the set while
     * building but keeps it for later non-flat calls.
     */
    fun setCategories(categories: List<CategoryFood>, flat: Boolean = false) {
        this.categories = categories.toList()
        this.flat = flat
        val ids = allIds(this.categories)
        expanded.retainAll(ids)
        rebuild()
    }

    fun hasExpanded() = expanded.isNotEmpty()

    fun isExpanded(category: CategoryFood) = category.id in expanded

    fun collapseAll() {
        expanded.clear()
        rebuild()
    }

    /**
     * The category is read before collapsing because collapsing rebuilds the rows and moves
     * positions. Example: from a food of sub-category C under group G, GRANDPARENT finds G's row;
     * otherwise C has no row after the collapse, indexOfFirst gives -1, and the list scrolls to 0.
     */
    fun collapseTo(position: Int, scroll: ScrollPosition) {
        // An out-of-range position gives null, and the target becomes row 0.
        val category = rows.getOrNull(position)?.let { findRowCategory(position) }
        collapseAll()
        val target = when {
            category == null -> 0
            // topOf looks only one level down, at each top category's direct children.
            scroll == ScrollPosition.GRANDPARENT -> rows.indexOfFirst { it.category?.id == topOf(category).id }
            else -> rows.indexOfFirst { it.category?.id == category.id }
        }
        // Turns the -1 from a failed search into 0.
        recyclerView?.scrollToPosition(target.coerceAtLeast(0))
    }

    /** Opens the category holding [foodId] and its parent, scrolls to the food and returns its row. */
    fun expandToFood(foodId: Int): Int? {
        // Searches every depth in depth-first order and takes the first category listing the food;
        // entries that are not Food never match.
        val category = allCategories(categories).firstOrNull { c -> c.foods.any { (it as? Food)?.id == foodId } }
            ?: return null
        expanded.add(category.id)
        // Only the direct parent is opened. If that parent is itself a child, its own group stays
        // closed, the food row is not built, and null is returned.
        category.parentId?.let { expanded.add(it) }
        rebuild()
        // The row must match the category as well, so a copy of the food under another open
        // category is not picked.
        val index = rows.indexOfFirst { (it.food as? Food)?.id == foodId && it.category?.id == category.id }
        // Offset 0 puts the food at the top of the list; this works only with a
        // LinearLayoutManager.
        if (index >= 0) (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(index, 0)
        return index.takeIf { it >= 0 }
    }

    /** Opens or closes the category row at [position]; an opened row is scrolled to the top. */
    fun toggle(position: Int) {
        // Any row with a category toggles that category, food rows included; an out-of-range
        // position is ignored.
        val category = rows.getOrNull(position)?.category ?: return
        // remove returns true when the category was open, which closes it; otherwise it is opened
        // below.
        if (!expanded.remove(category.id)) {
            // Opening a top category closes the other ones.
            if (rows[position].type == TYPE_GROUP) expanded.retainAll(allIds(category.children) + category.id)
            expanded.add(category.id)
        }
        rebuild()
        // Scrolls only after opening; closing leaves the scroll position as it was.
        if (category.id in expanded) (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
    }

    private fun rebuild() {
        val list = mutableListOf<Row>()
        categories.forEach { group ->
            if (flat) {
                // In flat mode every group and child gets a SINGLE title row, followed by its
                // foods, whatever the expanded set holds.
                list.add(Row(TYPE_GROUP_TITLE, group, null, PositionType.SINGLE))
                addFoods(list, group)
                group.children.forEach { child ->
                    list.add(Row(TYPE_CHILD_TITLE, child, null, PositionType.SINGLE))
                    addFoods(list, child)
                }
            } else {
                val open = group.id in expanded
                // FIRST tells the group's holder that rows below belong to its card.
                list.add(Row(TYPE_GROUP, group, null, if (open) PositionType.FIRST else PositionType.SINGLE))
                if (open) {
                    group.children.forEachIndexed { i, child ->
                        val childOpen = child.id in expanded
                        // A child row ends the card only if it is the last child, the group has no
                        // foods of its own after it, and the child is closed. Example: with
                        // children A and B and no group foods, a closed B is LAST; an open B is
                        // MIDDLE, and its last food row is LAST.
                        val last = i == group.children.size - 1 && group.foods.isEmpty() && !childOpen
                        list.add(Row(TYPE_CHILD, child, null, if (last) PositionType.LAST else PositionType.MIDDLE))
                        // Only a child's own foods are added; children of a child never get rows.
                        if (childOpen) addFoods(list, child)
                    }
                    // The group's own foods come after all of its children.
                    addFoods(list, group)
                }
            }
        }
        rows = list
        // Same length and order as rows; food rows get (null, null).
        pairs = list.map {
            when (it.type) {
                TYPE_GROUP, TYPE_GROUP_TITLE -> Pair(it.category, null)
                TYPE_CHILD, TYPE_CHILD_TITLE -> Pair(null, it.category)
                else -> Pair(null, null)
            }
        }
        // A full refresh, so no per-row change animations run.
        notifyDataSetChanged()
    }

    private fun addFoods(list: MutableList<Row>, category: CategoryFood) {
        category.foods.forEachIndexed { i, food ->
            list.add(Row(TYPE_ITEM, category, food, if (i == category.foods.size - 1) PositionType.LAST else PositionType.MIDDLE))
        }
    }

    private fun findRowCategory(position: Int): CategoryFood? = rows[position].category

    /**
     * Falls back to the category itself when no top category or direct child matches.
     */
    private fun topOf(category: CategoryFood): CategoryFood =
        categories.firstOrNull { it.id == category.id || it.children.any { c -> c.id == category.id } } ?: category

    /**
     * Pre-order: each category comes before its children.
     */
    private fun allCategories(list: List<CategoryFood>): List<CategoryFood> = list.flatMap { listOf(it) + allCategories(it.children) }

    private fun allIds(list: List<CategoryFood>) = allCategories(list).map { it.id }.toSet()

    override fun getItemCount() = rows.size

    /**
     * The row type constants double as RecyclerView view types.
     */
    override fun getItemViewType(position: Int) = rows[position].type

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * Cleared on detach, so later scroll calls do nothing until the adapter is attached again.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    /**
     * Both title types, 4 and 5, and any unknown type get the empty holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_GROUP -> createGroupHolder(parent, viewType)
        TYPE_CHILD -> createChildHolder(parent, viewType)
        TYPE_ITEM -> createItemHolder(parent, viewType)
        else -> createEmptyHolder(parent, viewType)
    }.also { holder ->
        (holder as? ExpandableHolder)?.onToggle = { h -> h.bindingAdapterPosition.takeIf { it >= 0 }?.let { toggle(it) } }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (holder is ExpandableHolder) {
            // The row's category id decides the state; title holders are not ExpandableHolder and
            // skip this.
            holder.isExpanded = row.category?.id in expanded
            holder.onExpandChanged()
        }
        when (row.type) {
            // The casts rely on createGroupHolder and createChildHolder returning
            // ExpandableHolder, and on createEmptyHolder returning CategoryTitleViewHolder for
            // title rows.
            TYPE_GROUP -> bindGroup(holder as ExpandableHolder, position, row.category, row.positionType)
            TYPE_CHILD -> bindChild(holder as ExpandableHolder, position, row.category, row.positionType)
            TYPE_ITEM -> bindItem(holder, position, row.food, row.positionType)
            // Title rows always pass true for isTitle.
            TYPE_GROUP_TITLE -> bindGroupTitle(holder as CategoryTitleViewHolder, position, row.category, true)
            else -> bindChildTitle(holder as CategoryTitleViewHolder, position, row.category, true)
        }
    }

    companion object {
        const val TYPE_GROUP = 1
        const val TYPE_CHILD = 2
        const val TYPE_ITEM = 3
        const val TYPE_GROUP_TITLE = 4
        const val TYPE_CHILD_TITLE = 5
    }
}
