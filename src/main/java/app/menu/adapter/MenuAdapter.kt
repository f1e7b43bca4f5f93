/*
 * Supplies the menu's expandable list: food rows, category group and child rows, and their title
 * rows, with creation and binding hooks that ExpandableAdapter calls by role. Each hook casts the
 * generic entry to Food or CategoryFood and forwards it to a typed bind method, which does nothing
 * for null. findCategory and findFoodIndex search the inherited pairs list to map between list
 * positions and categories or ids. FoodHolder binds each food with the shared listener, favorite
 * lookup and basket.
 */
package app.menu.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.categories.adapter.BaseCategoryViewHolder
import app.categories.adapter.CategoryTitleViewHolder
import app.categories.adapter.CategoryViewHolder
import app.categories.adapter.ChildCategoryViewHolder
import app.entries.CategoryChildEntry
import app.entries.CategoryGroupEntry
import app.entries.FoodEntry
import app.expandable.ExpandableAdapter
import app.expandable.ExpandableHolder
import app.position.PositionType
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.Food
import com.norneno.domain.Basket
import com.norneno.domain.repository.favorite.IFavoriteRepository
import com.norneno.presentation.feature.menu.view.FoodItemView
import ru.NorneNo.EssentukiShawerma.R

class MenuAdapter(
    val listener: FoodItemView.FoodItemListener,
    val favoriteRepository: IFavoriteRepository,
    val basket: Basket
) : ExpandableAdapter() {

    /**
     * The cast expects every item entry to be a Food; any other FoodEntry type would throw
     * ClassCastException.
     */
    override fun bindItem(
        holder: RecyclerView.ViewHolder,
        position: Int,
        item: FoodEntry?,
        positionType: PositionType
    ) =
        bindFood(holder, position, item as Food?, positionType)

    override fun bindGroup(
        holder: ExpandableHolder,
        position: Int,
        item: CategoryGroupEntry?,
        positionType: PositionType
    ) =
        bindCategory(
            holder = holder as BaseCategoryViewHolder,
            position = position,
            category = item as CategoryFood?,
            positionType = positionType
        )

    override fun bindChild(
        holder: ExpandableHolder,
        position: Int,
        item: CategoryChildEntry?,
        positionType: PositionType
    ) =
        bindChildCategory(
            holder = holder as BaseCategoryViewHolder,
            position = position,
            category = item as CategoryFood?,
            positionType = positionType
        )

    override fun bindGroupTitle(
        holder: CategoryTitleViewHolder,
        position: Int,
        item: CategoryGroupEntry?,
        isTitle: Boolean
    ) =
        bindCategoryTitle(
            holder = holder,
            position = position,
            category = item as CategoryFood?,
            isTitle = isTitle
        )

    override fun bindChildTitle(
        holder: CategoryTitleViewHolder,
        position: Int,
        item: CategoryChildEntry?,
        isTitle: Boolean
    ) =
        bindChildCategoryTitle(
            holder = holder,
            position = position,
            category = item as CategoryFood?,
            isTitle = isTitle
        )

    fun bindFood(
        holder: RecyclerView.ViewHolder,
        position: Int,
        food: Food?,
        positionType: PositionType
    ) {
        // The holder must be a FoodHolder, the type createItemHolder builds.
        food?.let {
            (holder as FoodHolder).bind(it, position)
        }
    }

    /**
     * Collects, in index order, each pairs entry that holds a category, taking first over second.
     * With none it returns null, and with one it returns that category whatever the position.
     * Otherwise it keeps the last category at or before position. With categories at 0, 5 and 9,
     * position 7 takes 0, then 5, and stops at 9, returning the one at 5; a position before the
     * first index returns null.
     */
    fun findCategory(position: Int): CategoryFood? {
        val categories = mutableListOf<Pair<CategoryFood, Int>>()
        pairs.forEachIndexed { i, it ->
            val category: Pair<CategoryFood, Int>? =
                it.first?.let { Pair(it, i) }
                    ?: it.second?.let { Pair(it, i) }
            category?.let { categories.add(it) }
        }
        if (categories.isEmpty())
            return null
        if (categories.size == 1)
            return categories[0].first

        var result: CategoryFood? = null
        categories.forEach {
            if (position >= it.second)
                result = it.first
            if (position < it.second)
                return result
        }
        return result
    }

    /**
     * Returns the first index whose first or second entry has the id, checking first before
     * second, or null when none matches.
     */
    fun findFoodIndex(id: Int): Int? {
        pairs.forEachIndexed { i, it ->
            if (it.first?.id == id)
                return i
            if (it.second?.id == id)
                return i
        }
        return null
    }

    fun bindCategory(
        holder: BaseCategoryViewHolder,
        position: Int,
        category: CategoryFood?,
        positionType: PositionType
    ) {
        category?.let {
            // The third argument is true only for the adapter's final row.
            holder.populate(it, positionType, position == itemCount - 1)
        }
    }

    fun bindChildCategory(
        holder: BaseCategoryViewHolder,
        position: Int,
        category: CategoryFood?,
        positionType: PositionType
    ) {
        category?.let {
            holder.populate(it, positionType)
        }
    }

    fun bindCategoryTitle(
        holder: CategoryTitleViewHolder,
        position: Int,
        category: CategoryFood?,
        isTitle: Boolean
    ) {
        category?.let {
            holder.setTitle(it.name, isTitle)
        }
    }

    fun bindChildCategoryTitle(
        holder: CategoryTitleViewHolder,
        position: Int,
        category: CategoryFood?,
        isTitle: Boolean
    ) {
        // Looks up the parent by parentId among the first entries of pairs; for example, parent
        // Drinks with child Juice titles the row Drinks / Juice. Without a matching parent the
        // title is left unset.
        if (category == null) return
        val parentCategory: CategoryFood? =
            pairs.find { pair ->
                pair.first?.let {
                    (category.parentId == it.id)
                } ?: false
            }?.first
        parentCategory?.let {
            holder.setTitle(it.name + " / " + category.name, isTitle)
        }
    }

    override fun createItemHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder =
        FoodHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_child, parent, false)
        )

    /**
     * Group and child holders share one layout and differ only in holder class.
     */
    override fun createGroupHolder(
        parent: ViewGroup,
        viewType: Int
    ): CategoryViewHolder =
        CategoryViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_category_menu, parent, false)
        )

    override fun createChildHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChildCategoryViewHolder =
        ChildCategoryViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_category_menu, parent, false)
        )

    override fun createEmptyHolder(
        parent: ViewGroup,
        viewType: Int
    ): CategoryTitleViewHolder =
        CategoryTitleViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_category_empty, parent, false)
        )

    inner class FoodHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // The inflated list_item_child root must be a FoodItemView, or holder creation fails with
        // ClassCastException.
        private val foodItemView = itemView as FoodItemView

        init {
            // Applied once when the holder is created; bind does not reset it.
            foodItemView.applyMode(FoodItemView.Mode.MENU)
        }

        fun bind(item: Food, position: Int) {
            // Favorite state is read from the repository at each bind, so a rebind shows its
            // current value.
            foodItemView.bind(
                food = item,
                listener = listener,
                isFavorite = favoriteRepository.isFavorite(item.id),
                basket = basket,
                position = position
            )
        }
    }
}
