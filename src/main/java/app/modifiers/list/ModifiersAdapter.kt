/*
 * Turns a food's modifier categories into one flat RecyclerView list: a header row for the food,
 * then either an empty row or an optional description row followed by a title row and one row per
 * modifier for each category, and last an energy title with macros when the food has them.
 * submitModifiers builds that list of BasketEntry items and hands it to an AsyncListDiffer, whose
 * currentList is what getItemCount, getItemViewType and onBindViewHolder all read. getItemViewType
 * maps each entry, and for modifiers the category's select type, to a TYPE_ constant,
 * onCreateViewHolder inflates the matching layout, and the inner holders bind from the shared food
 * and items fields. Counts already picked survive a resubmit because they are copied from the rows
 * still on screen before the new list replaces them.
 */
package app.modifiers.list

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.ResourceUtils
import app.bottomdialog.booleanToDefaultVisibility
import pricing.PriceCalculator
import basket.entry.BasketEntry
import app.position.ModifierPosition
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.SelectType
import com.norneno.data.pref.SettingsPref
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.feature.menu.view.FoodItemView
import com.norneno.presentation.feature.modifiers.view.HeaderMacrosView
import com.norneno.presentation.feature.modifiers.view.ModifierListView
import com.norneno.presentation.feature.modifiers.view.TypeOneModifierItemView
import ru.NorneNo.EssentukiShawerma.R

class ModifiersAdapter(
    private var food: Food,
    private val listener: ModifierListView.ModifierActionListener,
    private val headerChangeListener: (FoodItemView.ButtonType) -> Unit,
    private val needRedrawParametersListener: () -> Unit,
    private val interactive: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var recyclerView: RecyclerView? = null
    /**
     * Last categories passed to submitModifiers, kept so MacrosViewHolder can recompute energy
     * values at bind time; null when none were given.
     */
    private var items: List<CategoryModifiers>? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val diffCallback = EntryDiffCallback()
    /**
     * Diffs each submitted list off the main thread, then swaps currentList and dispatches the
     * item changes to this adapter, so rows are always read from differ.currentList rather than
     * from a list built here.
     */
    private val differ = AsyncListDiffer(this, diffCallback)

    // Carries the selected counts of the currently shown modifiers over to the new ones with the same id
    private fun applyModifierCounts(
        oldCategories: List<CategoryModifiers>,
        newCategories: List<CategoryModifiers>
    ) {
        // Nothing to carry over on the first submit or when either side has no categories.
        if (newCategories.isEmpty() || oldCategories.isEmpty()) return
        val newModifiers = newCategories
            .flatMap { it.modifiers.orEmpty() }
        val oldModifiers =oldCategories
            .flatMap { it.modifiers.orEmpty() }
        // Matches by id across all categories, so a modifier that moved to another category keeps
        // its count, and the first old match wins when ids repeat. Example: old id 7 with count 2
        // and new id 7 gives the new one itemCount 2, while a new id 9 with no old match is left
        // untouched.
        newModifiers.forEach { modifier ->
            val currentItem = oldModifiers.firstOrNull { it?.id == modifier?.id }
            if (currentItem != null) {
                modifier?.itemCount = currentItem.count
            }
        }
    }

    /**
     * Only replaces the field; rows already bound are not refreshed, so the new food shows on the
     * next bind or submitModifiers call.
     */
    fun setFood(food: Food) {
        this.food = food
    }

    override fun getItemViewType(position: Int): Int {
        val item = differ.currentList[position]
        // onCreateViewHolder picks the layout by the same TYPE_ constants; ONE_UNLIMITED shares
        // TYPE_ALL_UNLIMITED with ALL_UNLIMITED and so the same layout.
        return when (item) {
            is ChildItem -> TYPE_CHILD
            is EnergyTitleItem,
            is ModifierTitleItem -> TYPE_TITLE
            is EmptyItem -> TYPE_EMPTY
            is ModifierDescriptionItem -> TYPE_DESCRIPTION
            is ModifierItem -> when (item.category.selectType) {
                SelectType.ALL_ONE -> TYPE_ALL_ONE
                SelectType.ONE_ONE -> TYPE_ONE_ONE
                SelectType.ALL_UNLIMITED,
                SelectType.ONE_UNLIMITED -> TYPE_ALL_UNLIMITED
            }
            is MacrosItem -> TYPE_MACROS
            else -> TYPE_EMPTY
        }
    }

    /**
     * Always starts with the food header row, so the list is never empty. Example: categories with
     * modifiers [a, b] and [c] and the description enabled give Child, Description, Title, a, b,
     * Title, c, plus the energy title and macros rows when the food has macros.
     */
    fun submitModifiers(items: List<CategoryModifiers>?, needRedraw: Boolean) {
        this.items = items
        val newList = mutableListOf<BasketEntry>()
        newList.add(
            ChildItem(
                type = TYPE_CHILD,
                needRedraw = needRedraw
            )
        )
        (items ?: emptyList()).let {
            if (it.isEmpty()) {
                newList.add(EmptyItem(TYPE_EMPTY))
            } else {
                val isShowModifiersDescription = SettingsPref.isShowModifiersDescription(
                    food.cartSettings?.modifiersMultiplier
                )
                if (isShowModifiersDescription) {
                    newList.add(ModifierDescriptionItem(TYPE_DESCRIPTION))
                }

                // Runs before submitList below: until that diff finishes, currentList still holds
                // the rows now on screen, whose title items point at the categories carrying the
                // counts picked so far.
                val oldCategories = differ.currentList.mapNotNull { (it as? ModifierTitleItem)?.category }
                applyModifierCounts(oldCategories, it)

                // A category whose modifiers list is null or holds only nulls adds no title row,
                // since the title is emitted together with its first non-null modifier.
                it.forEach { modifier ->
                    modifier.modifiers?.filterNotNull()?.forEachIndexed { index, value ->
                        if (index == 0) {
                            newList.add(ModifierTitleItem(modifier))
                        }
                        newList.add(ModifierItem(modifier, value))
                    }
                }
            }
        }

        // Energy rows go last and are added whether or not any modifiers exist.
        if (PriceCalculator.getEnergyValue(food, items).ifMacros()) {
            newList.add(EnergyTitleItem(TYPE_TITLE))
            newList.add(MacrosItem(TYPE_MACROS))
        }
        differ.submitList(newList)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    private val currentList: List<BasketEntry>
        get() = differ.currentList

    /**
     * The as? casts let a holder of an unexpected kind skip binding instead of throwing; empty and
     * description rows have nothing to bind because their content is fixed when they are created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = differ.currentList[position]
        when (data) {
            is ModifierItem -> (holder as? ModifierViewHolder)?.bindModifier(data)
            is ChildItem -> (holder as? FoodViewHolder)?.bindFood(food)
            is ModifierTitleItem -> (holder as? TitleViewHolder)?.setTitle(data.category.name)
            is EnergyTitleItem -> (holder as? TitleViewHolder)?.setTitle(
                ResourceUtils.getString(R.string.modifier_energy_value_title)
            )
            is MacrosItem -> (holder as? MacrosViewHolder)?.bindMacros()
            is EmptyItem,
            is ModifierDescriptionItem -> Unit
            else -> Unit
        }
    }

    override fun getItemCount(): Int = currentList.size

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_TITLE -> TitleViewHolder(inflater.inflate(R.layout.list_item_modifier_title, parent, false))
            TYPE_CHILD -> FoodViewHolder(inflater.inflate(R.layout.list_item_child, parent, false))
            TYPE_MACROS -> MacrosViewHolder(inflater.inflate(R.layout.list_item_macros, parent, false))
            TYPE_DESCRIPTION -> DescriptionViewHolder(inflater.inflate(R.layout.list_item_modifier_description, parent, false))
            TYPE_ALL_ONE -> ModifierViewHolder(inflater.inflate(R.layout.list_one_all_item_modifiers, parent, false))
            TYPE_ONE_ONE -> ModifierViewHolder(inflater.inflate(R.layout.list_one_item_modifiers, parent, false))
            TYPE_ALL_UNLIMITED -> ModifierViewHolder(inflater.inflate(R.layout.list_item_modifiers, parent, false))
            TYPE_EMPTY -> EmptyViewHolder(inflater.inflate(R.layout.list_item_modifier_empty, parent, false))
            else -> ModifierViewHolder(inflater.inflate(R.layout.list_item_modifier_title, parent, false))
        }
    }

    /**
     * Passing null removes every pending callback and message on the main handler, so nothing
     * queued there runs after the list is detached.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Header row showing the food itself; its listeners are wired once per holder in init rather
     * than on each bind.
     */
    inner class FoodViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val foodItemView = itemView as FoodItemView

        init {
            foodItemView.applyMode(FoodItemView.Mode.MODIFIERS)
            foodItemView.setChangeListener(headerChangeListener)
            foodItemView.setNeedRedrawParametersListener(needRedrawParametersListener)
            foodItemView.setSelectionEnabled(!interactive)
        }

        fun bindFood(food: Food) {
            // Syncs the stored index with chosenParameter before drawing; indexOf yields -1 when
            // chosenParameter is not in the list.
            if ((food.parameters?.size ?: 0) > 0) {
                food.chosenParameterPosition = (food.parameters?.indexOf(food.chosenParameter)
                    ?: 0)
            }
            foodItemView.showFood(food, interactive = interactive)
        }
    }

    /**
     * Its text and click handler are set in init from the food current at creation, since
     * onBindViewHolder does nothing for this row.
     */
    inner class DescriptionViewHolder(view: View): RecyclerView.ViewHolder(view) {
        init {
            val isMultiplier = food.cartSettings?.modifiersMultiplier

            view.findViewById<View>(R.id.hide)
                .setOnClickListener {
                    hideDescription(isMultiplier, it)
                }

            val title = view.findViewById<BaseTextView>(R.id.modifiers_multiplier_title)
            title.text =
                if (food.cartSettings?.modifiersMultiplier == true) ResourceUtils.getString(R.string.modifiers_description)
                else ResourceUtils.getString(R.string.modifiers_not_multiplier_description)
        }

        /**
         * Removes the description row from a copy of the current list instead of rebuilding from
         * items, so modifier rows and their counts stay as shown, and records the change in
         * SettingsPref under the same multiplier flag that submitModifiers passes to
         * isShowModifiersDescription.
         */
        private fun hideDescription(isMultiplier: Boolean?, v: View) {
            val newList = mutableListOf<BasketEntry>()
            newList.addAll(currentList)
            newList.removeAll { it is ModifierDescriptionItem }
            SettingsPref.changeShowModifiersDescription(isMultiplier)
            differ.submitList(newList)
        }
    }

    inner class TitleViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val nameView = view.findViewById<TextView>(R.id.item_modifier_text)

        fun setTitle(name: String) {
            nameView.text = name
        }
    }

    /**
     * Modifier row; every layout inflated for a modifier type must be a ModifierListView, as
     * itemView is cast to it unchecked.
     */
    inner class ModifierViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val modifierView = itemView as ModifierListView

        init {
            modifierView.setNotifyListener(ModifierNotifyListener(this@ModifiersAdapter))
        }

        fun bindModifier(modifierItem: ModifierItem) {
            modifierView.setModifier(food, modifierItem.category, modifierItem.modifier, listener)

            (modifierView as? TypeOneModifierItemView)?.setOnlyOneRequired(modifierItem.category.isOnlyOneRequired)

            // Applied after setModifier on every bind, so these states layer on top of whatever
            // setModifier sets.
            if (interactive) {
                modifierView.applyInteractiveState()
            }

            if (food.isOnlyInforming) {
                modifierView.applyInformingState()
            }

            // Neighbours come from currentList; getOrNull returns null past either end, so the
            // list edges count as non-modifier rows.
            val position = adapterPosition
            val upperItem = currentList.getOrNull(position - 1)
            val bottomItem = currentList.getOrNull(adapterPosition + 1)

            // Title, header and other rows break a run of modifiers. Example: Title, a, b, Title,
            // c gives a FIRST, b LAST and c ALONE.
            val modifierPosition = if (upperItem !is ModifierItem && bottomItem !is ModifierItem) {
                ModifierPosition.ALONE
            } else if (upperItem is ModifierItem && bottomItem !is ModifierItem) {
                ModifierPosition.LAST
            } else if (upperItem !is ModifierItem && bottomItem is ModifierItem) {
                ModifierPosition.FIRST
            } else {
                ModifierPosition.INSIDE
            }

            // The divider is shown on every row of a run except the last, and never on an ALONE
            // row.
            val isShowDivider = modifierPosition == ModifierPosition.FIRST
                    || modifierPosition == ModifierPosition.INSIDE

            modifierView.divider.booleanToDefaultVisibility(isShowDivider)

            modifierView.applyPosition(modifierPosition)
        }
    }

    inner class EmptyViewHolder(view: View): RecyclerView.ViewHolder(view)

    inner class MacrosViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val macrosHeader = view.findViewById<HeaderMacrosView>(R.id.macros_header)

        /**
         * Skips drawing while no categories have been submitted; otherwise recomputes energy
         * values from the same food and items that submitModifiers checked.
         */
        fun bindMacros() {
            val items = items ?: return
            macrosHeader.showMacros(PriceCalculator.getEnergyValue(food, items))
        }
    }

    /**
     * getItemViewType returns only these values and onCreateViewHolder inflates a layout for each;
     * TYPE_ALL_UNLIMITED also covers ONE_UNLIMITED modifiers.
     */
    companion object {
        private const val TYPE_MACROS = -1
        private const val TYPE_CHILD = 1
        private const val TYPE_DESCRIPTION = 2
        private const val TYPE_TITLE = 3
        private const val TYPE_EMPTY = 4
        private const val TYPE_ALL_ONE = 5
        private const val TYPE_ONE_ONE = 6
        private const val TYPE_ALL_UNLIMITED = 7
    }
}
