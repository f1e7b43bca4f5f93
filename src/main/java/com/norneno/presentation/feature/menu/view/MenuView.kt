/*
 * Holds the menu screen's widgets and redraws them from a stored category list, the chosen label
 * filter and the pickup point or delivery district kept in LocationPref. Every widget field is
 * filled in onFinishInflate, so the owner must call the setters only after inflation. Until then
 * the lateinit fields throw on access. showCategories pushes the categories, rebuilt for a label
 * when one is chosen, into both the menu adapter and the horizontal category strip. A label tap
 * and reload both redraw from the stored list. A tap on the category strip collapses the menu
 * adapter and opens the matching entry.
 */
package com.norneno.presentation.feature.menu.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.menu.adapter.CategoryLabelAdapter
import app.menu.adapter.LabelAdapter
import app.menu.adapter.MenuAdapter
import app.offers.SpecialOffersAdapter
import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Label
import com.norneno.data.dto.foods.LightCategoryFood
import com.norneno.data.dto.foods.Macros
import com.norneno.data.pref.LocationPref
import com.norneno.domain.Basket
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.managers.DeliveryManager
import com.norneno.domain.managers.SumManager
import com.norneno.domain.managers.menu.ReformatFoodsInCategoriesManager
import com.norneno.domain.repository.favorite.IFavoriteRepository
import com.norneno.presentation.base.view.PickupDeliverySwitcherView
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.feature.modifiers.view.HeaderMacrosView
import ru.NorneNo.EssentukiShawerma.R

/**
 * The menu screen: toolbar, opening hours line, delivery switch, offers carousel, category strip,
 * label filter panel, the expandable category list and the basket button.
 */
class MenuView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private lateinit var toolbar: FSToolbar
    private lateinit var headerView: TextView
    private lateinit var filterView: TextView
    private lateinit var switcher: PickupDeliverySwitcherView
    private lateinit var offersList: RecyclerView
    private lateinit var categoriesList: RecyclerView
    private lateinit var labelsPanel: View
    private lateinit var labelsList: RecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var menuList: RecyclerView
    private lateinit var progress: View
    private lateinit var noInternet: View
    private lateinit var basketButton: BasketButtonView

    /**
     * Null until setMenuAdapter and again after clear; methods that need it return early or do
     * nothing while it is null.
     */
    private var menuAdapter: MenuAdapter? = null
    private var offersAdapter: SpecialOffersAdapter? = null
    private var favoriteRepository: IFavoriteRepository? = null
    /**
     * The last list given to setMenuAdapter or setFoodListener; label taps and reload pass it back
     * to showCategories.
     */
    private var categories: List<CategoryFood> = emptyList()
    private var selectedLabel: Label? = null
    /**
     * Stores the tapped label and redraws from the stored categories; a null label turns the
     * filter off in showCategories.
     */
    private val labelAdapter = LabelAdapter { label ->
        selectedLabel = label
        showCategories(categories)
    }
    /**
     * A null category from the strip is ignored.
     */
    private val categoryAdapter = CategoryLabelAdapter { category -> category?.let { scrollToCategory(it) } }
    /**
     * Created on the first getHeaderMenu call that finds a place, then reused and rebound.
     */
    private var headerMenuView: HeaderMenuView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Each id must exist in the inflated layout, since every lateinit field is filled only
        // here.
        toolbar = findViewById(R.id.menu_toolbar)
        headerView = findViewById(R.id.menu_header)
        filterView = findViewById(R.id.menu_filter)
        switcher = findViewById(R.id.menu_switcher)
        offersList = findViewById(R.id.menu_offers)
        categoriesList = findViewById(R.id.menu_categories)
        labelsPanel = findViewById(R.id.menu_labels_panel)
        labelsList = findViewById(R.id.menu_labels)
        refreshLayout = findViewById(R.id.menu_refresh)
        menuList = findViewById(R.id.menu_list)
        progress = findViewById(R.id.menu_progress)
        noInternet = findViewById(R.id.menu_no_internet)
        basketButton = findViewById(R.id.menu_basket)

        // The offers, category and label lists scroll sideways; the menu list uses the default
        // vertical layout.
        offersList.layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        categoriesList.layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        categoriesList.adapter = categoryAdapter
        labelsList.layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        labelsList.adapter = labelAdapter
        menuList.layoutManager = LinearLayoutManager(context)
        // The panel's visibility is its only open or closed state, so the filter text toggles it
        // by reading isPanelExpanded.
        filterView.setOnClickListener { setPanelExpanded(!isPanelExpanded()) }
        // Filled once here so the opening hours show before any menu data arrives.
        updateHeader()
    }

    fun getToolbar(): FSToolbar? = toolbar

    /**
     * Returns null when the current mode has no place: the pickup point in pickup mode, the
     * district otherwise. The text is the place name, skipped when empty, and the glued working
     * days, one per line. For example, name "Center" with days "Mon-Fri" gives "Center\nMon-Fri",
     * and an empty name with no work time gives an empty text.
     */
    fun getHeaderMenu(): HeaderMenuView? {
        val place: BaseBranch = (if (LocationPref.isPickup) LocationPref.pickup else LocationPref.district) ?: return null
        val view = headerMenuView ?: HeaderMenuView(context).also { headerMenuView = it }
        view.bind(listOfNotNull(place.name.takeIf { it.isNotEmpty() }, place.workTime?.daysGlued).joinToString("\n"))
        return view
    }

    fun setOnHeaderClick(listener: () -> Unit) {
        headerView.setOnClickListener { listener() }
    }

    /**
     * Only stores the adapter and the list; nothing is drawn until showCategories is called.
     */
    fun setMenuAdapter(adapter: MenuAdapter, categories: MutableList<CategoryFood>) {
        menuAdapter = adapter
        menuList.adapter = adapter
        this.categories = categories
    }

    fun setOffersAdapter(adapter: SpecialOffersAdapter) {
        offersAdapter = adapter
        offersList.adapter = adapter
        updateOffers()
    }

    /**
     * Keeps the favorite repository that showCategories reads when a label filter is active, and
     * replaces the stored categories.
     */
    fun setFoodListener(listener: FoodItemView.FoodItemListener, categories: MutableList<CategoryFood>, favoriteRepository: IFavoriteRepository, basket: Basket) {
        this.favoriteRepository = favoriteRepository
        this.categories = categories
    }

    fun setOnBasketClick(listener: () -> Unit) {
        basketButton.setOnClickListener { listener() }
    }

    fun setOnRefresh(listener: () -> Unit) {
        refreshLayout.setOnRefreshListener { listener() }
    }

    fun setOnSwitcherClick(listener: (PickupDeliverySwitcherView.SwitcherType, Boolean) -> Unit) {
        switcher.onClick = listener
    }

    fun setRefresh(refreshing: Boolean) {
        refreshLayout.isRefreshing = refreshing
    }

    /**
     * Shows the categories, filtered by the chosen label; [food] is opened and scrolled to with its
     * parameter at [selectorPosition].
     */
    fun showCategories(categories: List<CategoryFood>, isOnStart: Boolean = false, food: Food? = null, selectorPosition: Int? = null) {
        // Without a menu adapter the call draws nothing.
        val adapter = menuAdapter ?: return
        val label = selectedLabel
        val data = BranchDataCache.getBranchData()
        // With both a label and cached branch data, the categories are rebuilt for that label id
        // from the cache's items, categories and the current favorites. Otherwise the passed list
        // is shown unchanged, and it is still passed as flat whenever a label is set.
        val shown = if (label != null && data != null) {
            ReformatFoodsInCategoriesManager().run(
                data.getItems().orEmpty(), data.categories.orEmpty(), favoriteRepository?.getFavorites().orEmpty(), label.id
            ).categories
        } else categories
        adapter.setCategories(shown, flat = label != null)
        categoryAdapter.setItems(shown.map { LightCategoryFood(it.id, it.name) })
        // The strip is hidden for zero or one category.
        categoriesList.visibility = if (shown.size > 1) VISIBLE else GONE
        // Any shown category hides the no-internet view; an empty list leaves that view as it was.
        if (shown.isNotEmpty()) noInternet.visibility = GONE
        switcher.update()
        updateHeader()
        if (food != null) {
            // Searches the foods of each category and of its children, and takes the first food
            // whose id matches.
            val menuFood = shown.flatMap { it.foods + it.children.flatMap { c -> c.foods } }.firstOrNull { it.id == food.id }
            // The parameter position is applied only inside the parameter list's bounds. With 3
            // parameters, positions 0 to 2 are taken and 3 is ignored, but the food is still
            // expanded.
            if (menuFood != null && selectorPosition != null && selectorPosition in menuFood.parameters.orEmpty().indices) {
                menuFood.chosenParameterPosition = selectorPosition
            }
            adapter.expandToFood(food.id)
        } else if (isOnStart) {
            // On start, with no food to open, the whole list is rebound.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * An empty label list hides the filter text and also closes the panel, so it cannot stay open
     * with nothing in it.
     */
    fun setLabels(labels: List<Label>) {
        labelAdapter.setItems(labels)
        filterView.visibility = if (labels.isEmpty()) GONE else VISIBLE
        if (labels.isEmpty()) setPanelExpanded(false)
    }

    fun updateBasket(basket: Basket) {
        basketButton.visibility = if (basket.isEmpty) GONE else VISIBLE
        basketButton.setPrice(SumManager.getTotalPrice(basket, 0.0))
    }

    fun updateOffers() {
        offersList.visibility = if ((offersAdapter?.itemCount ?: 0) > 0) VISIBLE else GONE
    }

    fun showProgress() {
        // The full-screen spinner shows only when no pull-to-refresh is running and the list is
        // empty, so existing content stays visible.
        if (!refreshLayout.isRefreshing) progress.visibility = if (isContentEmpty()) VISIBLE else GONE
    }

    fun hideProgress() {
        progress.visibility = GONE
        refreshLayout.isRefreshing = false
    }

    /** A new menu drops the label filter. */
    fun resetItems() {
        selectedLabel = null
        // Also clears the chip highlight, but does not redraw; reload calls showCategories
        // afterwards.
        labelAdapter.clearSelection()
    }

    fun refreshItems() {
        menuAdapter?.notifyDataSetChanged()
    }

    /**
     * A missing adapter counts as empty.
     */
    fun isContentEmpty() = (menuAdapter?.itemCount ?: 0) == 0

    fun showNoInternet() {
        noInternet.visibility = VISIBLE
    }

    fun isPanelExpanded() = labelsPanel.visibility == VISIBLE

    fun setPanelExpanded(expanded: Boolean) {
        labelsPanel.visibility = if (expanded) VISIBLE else GONE
        filterView.isSelected = expanded
    }

    /**
     * Closes every open entry and returns the list to the top.
     */
    fun collapseAll() {
        menuAdapter?.collapseAll()
        menuList.scrollToPosition(0)
    }

    fun reload() {
        resetItems()
        showCategories(categories)
    }

    /**
     * Detaches both adapters. showCategories and category taps then do nothing until
     * setMenuAdapter is called again.
     */
    fun clear() {
        menuList.adapter = null
        offersList.adapter = null
        menuAdapter = null
        offersAdapter = null
    }

    fun createMacrosView(macros: Macros): View = HeaderMacrosView.create(context).apply { show(macros, false) }

    /**
     * Collapses everything and then opens only the tapped category. If findFoodIndex finds no
     * entry for its id, the list stays collapsed.
     */
    private fun scrollToCategory(category: LightCategoryFood) {
        val adapter = menuAdapter ?: return
        adapter.collapseAll()
        val index = adapter.findFoodIndex(category.id) ?: return
        adapter.toggle(index)
    }

    /**
     * The line is hidden without a place for the current mode. Otherwise it reads closed today,
     * open all day, or the glued hours of today's period.
     */
    private fun updateHeader() {
        val place: BaseBranch? = if (LocationPref.isPickup) LocationPref.pickup else LocationPref.district
        if (place == null) {
            headerView.visibility = GONE
            return
        }
        val period = DeliveryManager.getGluedTimePeriod(workTime = place.workTime)
        headerView.visibility = VISIBLE
        headerView.text = when {
            period.isDayOff -> context.getString(R.string.menu_closed_today)
            period.isAllDay -> context.getString(R.string.menu_open_all_day)
            else -> context.getString(R.string.menu_open_today, period.glued)
        }
    }
}
