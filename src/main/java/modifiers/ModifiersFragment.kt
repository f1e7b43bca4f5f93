/*
 * Shows the modifiers of one food for its chosen parameter and adds the food, or an edited cart
 * item, to the basket. The food comes from the EXTRA_FOOD argument or, when that is absent, is
 * rebuilt from EXTRA_CART_ITEM, which also sets hasModifiers and decides which action button is
 * visible. onViewCreated stores a cloned list of modifier categories per parameter id in
 * modifiersByParameter, and pricing, list refresh and both basket actions read the list for
 * food.chosenParameterId. Adapter callbacks and ModifierListener change selections through
 * ModifiersManager and then call refreshModifiers and updateTotalPrice. All view state is dropped
 * in onDestroyView and rebuilt on the next onViewCreated.
 */
package modifiers

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.bottomdialog.DialogExt
import app.bottomdialog.ResourceUtils
import app.bottomdialog.getModifierTitleResId
import app.bottomdialog.getParcelable
import app.bottomdialog.getSerializable
import app.bottomdialog.setVisible
import app.bottomdialog.showChildBottomDialog
import app.modifiers.list.ModifiersAdapter
import app.ui.base.BaseFragment
import app.ui.binding.ModifiersBinding
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Macros
import com.norneno.data.dto.foods.Modifier
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.Basket
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.managers.ModifiersManager
import com.norneno.domain.managers.WorkManager
import com.norneno.domain.managers.menu.FoodBasketManager
import com.norneno.domain.managers.menu.MapperModifiersInFood
import com.norneno.presentation.feature.menu.view.FoodItemView
import com.norneno.presentation.feature.modifiers.view.HeaderMacrosView
import com.norneno.presentation.feature.modifiers.view.ModifierListView.ModifierActionListener
import actionbar.ActionBarController
import analytics.Analytics
import animation.BasketItemAnimator
import pricing.PriceCalculator
import ru.NorneNo.EssentukiShawerma.R

class ModifiersFragment : BaseFragment() {

    private var binding: ModifiersBinding? = null
    private var food: Food? = null
    private var adapter: ModifiersAdapter? = null
    /**
     * Keyed by parameterId; switching parameters reads a different list, so selections made under
     * one parameter stay in that parameter's list.
     */
    private val modifiersByParameter = mutableMapOf<Int, List<CategoryModifiers>>()

    // Set when the food is restored from a cart item
    private var hasModifiers = false
    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ModifiersBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing these makes any later refresh or price update return early, since each begins
        // by checking food; onViewCreated rebuilds all of them.
        binding = null
        food = null
        adapter = null
        modifiersByParameter.clear()
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(SettingsPref.activityField.getModifierTitleResId()))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Resubmits the current list with the header included so rows rebind after the
        // configuration change.
        refreshModifiers(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The argument food takes precedence; the cart item is used only when there is no
        // EXTRA_FOOD. If neither yields a food, no adapter or button listeners are set up.
        val food = getFoodArgument() ?: createFoodFromCart() ?: return
        // Runs before the copies below are taken, so each copy is made from parameters that have
        // already had clearModifiers applied.
        food.parameters?.forEach { it.clearModifiers() }
        this.food = food
        // Quantity starts at 1 on every view creation, including when the food is rebuilt from a
        // cart item.
        food.modifierCount = 1

        // Each parameter gets its own copy of the modifier categories
        modifiersByParameter.clear()
        food.parameters?.forEach { parameter ->
            modifiersByParameter[parameter.parameterId] =
                parameter.categoryModifiers.map { it.clone() }.toList()
        }
        // Resets this ModifiersManager flag each time the screen is set up, before the adapter
        // exists.
        ModifiersManager.setOneUnlimitedShowed(false)
        setupAdapter()
        updateTotalPrice()
    }

    /**
     * Only valid between onCreateView and onDestroyView. Any call outside that window throws.
     */
    private fun getBinding() = binding!!

    private fun setupAdapter() {
        val food = this.food ?: return
        val onlyInforming = food.isOnlyInforming

        getBinding().toolbar.setTitle(SettingsPref.activityField.getModifierTitleResId())
        getBinding().toolbar.setNavigationClickListener {
            (parentFragment ?: this).tryToPop()
        }

        // A FAVOURITE header action opens the chosen parameter's macros; a COUNTER change
        // recomputes the price and resubmits the list with the header updated.
        adapter = ModifiersAdapter(
            food = food,
            listener = ModifierListener(),
            headerChangeListener = { type ->
                when (type) {
                    FoodItemView.ButtonType.FAVOURITE -> {
                        showMacros(food.chosenParameter)
                    }

                    FoodItemView.ButtonType.COUNTER -> {
                        updateTotalPrice()
                        refreshModifiers(true)
                    }

                    else -> {}
                }
            },
            needRedrawParametersListener = {
                refreshModifiers(false)
            },
            interactive = hasModifiers
        )

        refreshModifiers(false)
        getBinding().recycler.adapter = adapter
        getBinding().recycler.layoutManager = LinearLayoutManager(context)
        getBinding().recycler.smoothScrollToPosition(0)
        getBinding().recycler.itemAnimator = BasketItemAnimator()

        // Cart-restored food shows only the basket button, titled modifier_add_basket_item;
        // otherwise only modifierButton is offered, and isOnlyInforming hides whichever one would
        // show.
        if (hasModifiers) {
            getBinding().modifierButton.setVisible(false)
            getBinding().basketButton.setVisible(!onlyInforming)
            getBinding().basketButton.setTitle(getString(R.string.modifier_add_basket_item))
        } else {
            getBinding().modifierButton.setVisible(!onlyInforming)
            getBinding().basketButton.setVisible(false)
        }

        getBinding().basketButton.setOnClickListener {
            onAddToBasketClick(food, it)
        }

        getBinding().modifierButton.setOnClickListener {
            onModifierButtonClick(food, it)
        }
        refreshModifiers(false)
    }

    private fun updateTotalPrice() {
        val food = this.food ?: return
        // A parameter with no entry is priced with an empty modifier list.
        val modifiers = modifiersByParameter[food.chosenParameterId] ?: emptyList()
        val price = PriceCalculator.calculate(food, modifiers)
        getBinding().modifierButton.setPrice(price)
        getBinding().basketButton.setPrice(price)
    }

    /**
     * The adapter gets the food first, then the list; the price is recomputed last, after
     * applyOneOneRequiredModifiers, so the displayed price includes whatever that call changed.
     */
    private fun refreshModifiers(updateHeader: Boolean) {
        val food = this.food ?: return
        val modifiers = modifiersByParameter[food.chosenParameterId] ?: emptyList()
        adapter?.setFood(food)
        adapter?.submitModifiers(modifiers, updateHeader)
        ModifiersManager.applyOneOneRequiredModifiers(modifiersByParameter[food.chosenParameterId] ?: emptyList())
        updateTotalPrice()
    }

    private fun onAddToBasketClick(food: Food, view: View?) {
        // Both basket actions refuse while WorkManager reports not working, showing the error
        // dialog instead.
        if (!WorkManager.isWorking()) {
            DialogExt.showErrorDialog(this)
            return
        }
        val modifiers = modifiersByParameter[food.chosenParameterId] ?: return
        // A null result means the selections are valid; otherwise the message is shown and neither
        // the food nor the basket changes.
        val errorMessage = ModifiersManager.checkModifiers(modifiers)
        if (errorMessage == null) {
            // Writes the screen's selections back onto the food and sets parameterCount from the
            // on-screen quantity before the cart item is refreshed from it.
            food.chosenParameter.categoryModifiers = modifiers
            food.parameterCount = food.modifierCount
            val cartItem =
                arguments?.getSerializable("EXTRA_CART_ITEM", CartItem::class)
            // Without a cart item argument nothing is added; only the event bus update is sent.
            if (cartItem != null) {
                cartItem.refresh(food, food.chosenParameter)
                basket.addItem(cartItem)
            }
            ResourceUtils.provideEventBus().sendUpdate()
        } else {
            DialogExt.showAttentionMessage(this, errorMessage) {}
        }
    }

    private fun onModifierButtonClick(food: Food, view: View?) {
        if (!WorkManager.isWorking()) {
            DialogExt.showErrorDialog(this)
            return
        }
        // A missing list for the chosen parameter makes the click do nothing.
        val modifiers = modifiersByParameter[food.chosenParameterId]
        if (modifiers != null) {
            val errorMessage = ModifiersManager.checkModifiers(modifiers)
            if (errorMessage != null) {
                DialogExt.showAttentionMessage(this, errorMessage) {}
            } else {
                food.chosenParameter.categoryModifiers = modifiers
                food.parameterCount = food.modifierCount
                for (index in 0 until food.modifierCount) {
                }
                basket.addFoodItem(food, true)
                ResourceUtils.provideEventBus().sendUpdate()
            }
        }
    }

    private fun getFoodArgument(): Food? {
        return arguments?.getParcelable(
            "EXTRA_FOOD",
            Food::class
        )
    }

    /**
     * Rebuilds a Food from the cart item and the cached branch data, overrides its chosen
     * parameter with the cart item's when present, and maps the branch modifiers onto it.
     */
    private fun createFoodFromCart(): Food? {
        val data = BranchDataCache.getBranchData()
        val cartItem = arguments?.getSerializable(
            "EXTRA_CART_ITEM",
            CartItem::class
        )
        val food = FoodBasketManager.getFoodFromCartItem(cartItem, data, false)
        val parameter = cartItem?.chosenParameter
        if (parameter != null && food != null) {
            food.chosenParameter = parameter
        }
        if (food != null) {
            // Set whenever a food is produced here, which also switches setupAdapter to cart-item
            // mode.
            this.hasModifiers = true
        }

        food?.let {
            val mapper = MapperModifiersInFood()

            // With no branch data or no modifiers, the food is returned without modifier mapping.
            data?.modifiers?.let { modifiers ->
                mapper.map(
                    it,
                    modifiers,
                    mapper.getGroupModifier(modifiers)
                )
            }
        }

        return food
    }

    /**
     * Every handler ends by recomputing the price and resubmitting the list, so counts and totals
     * reflect the change immediately.
     */
    private inner class ModifierListener : ModifierActionListener {
        override fun onModifierSelected(modifier: Modifier) {
            showMacros(modifier)
        }

        override fun onModifierAdded(
            parameter: CategoryModifiers,
            modifier: Modifier,
            onCountChange: () -> Unit
        ) {
            val result = ModifiersManager.addModifier(parameter, modifier, onCountChange)
            println(result)
            // A non-null result is a message for the user; analytics is sent only when the add
            // succeeded.
            if (result != null) {
                DialogExt.showAttentionMessage(this@ModifiersFragment, result) {}

            } else {
                Analytics.sendModifierAdded()
            }
            updateTotalPrice()
            refreshModifiers(false)
        }

        override fun onModifierRemoved(modifier: Modifier, onCountChange: () -> Unit) {
            // A count of zero means nothing to remove, so analytics and removal are skipped, but
            // the list is still refreshed.
            if (modifier.count != 0) {
                Analytics.sendModifierRemoved()
                ModifiersManager.removeModifier(modifier, onCountChange)
            }
            updateTotalPrice()
            refreshModifiers(false)
        }
    }

    private fun showMacros(macros: Macros) {
        val header = HeaderMacrosView.create(context)
        header.show(macros, isModifier = true)
        showChildBottomDialog(header)
    }

    /**
     * Each factory stores exactly one of the two argument keys that onViewCreated,
     * createFoodFromCart and onAddToBasketClick read back.
     */
    companion object Factory {
        fun newInstanceFromCart(cartItem: CartItem): ModifiersFragment {
            val instance = ModifiersFragment()
            val arguments = Bundle()
            arguments.putSerializable("EXTRA_CART_ITEM", cartItem)
            instance.arguments = arguments
            return instance
        }

        fun newInstanceFromFood(food: Food): ModifiersFragment {
            val instance = ModifiersFragment()
            val arguments = Bundle()
            arguments.putParcelable("EXTRA_FOOD", food)
            instance.arguments = arguments
            return instance
        }
    }
}
