/*
 * Holds a menu item with its parameters, each carrying a price, modifier groups, a menu counter
 * and any offers laid on it. Food marks one parameter as chosen by position. chosenParameter,
 * parameterCount and the counter helpers all go through that position, so they act only on the
 * chosen parameter. Food is parcelled as one JSON string, which loses the parameters' transient
 * specialOffers.
 */
package com.norneno.data.dto.foods

import android.os.Parcel
import android.os.Parcelable
import app.entries.FoodEntry
import com.google.gson.Gson
import com.norneno.data.dto.cart.CartSpecialOffer
import java.io.Serializable

class CartSettings : Serializable {
    var discount: Boolean = true
    var minimumSum: Boolean = true
    var modifiersMultiplier: Boolean? = null
}

class FoodParameter : Macros() {
    var parameterId: Int = 0
    var cost: Double = 0.0
    var description: String? = null
    /** Ids of the branch modifier groups offered with this parameter. */
    var modifiersGroupsId: List<Int>? = null
    var categoryModifiers: List<CategoryModifiers> = emptyList()
    /** The menu counter of this parameter. */
    var count: Int = 0
    @Transient
    var specialOffers: MutableList<CartSpecialOffer>? = null

    val fullDescription: String get() = listOfNotNull(description, weight).joinToString(" ")
    val isHaveModifiers get() = categoryModifiers.any { !it.modifiers.isNullOrEmpty() }
    val isRequiredModifiers get() = categoryModifiers.any { it.isRequired }
    /**
     * True only when every group is a required single-choice group with one option; an empty list
     * gives false.
     */
    val isContainOnlyOneOneReqModifiers get() = categoryModifiers.isNotEmpty() && categoryModifiers.all { it.isOnlyOneRequired }
    val isOneOneModifiersFree
        get() = categoryModifiers.filter { it.isOnlyOneRequired }.all { c -> c.modifiers.orEmpty().all { (it?.cost ?: 0.0) == 0.0 } }
    val modifiersCount get() = categoryModifiers.sumOf { it.selectedCount }

    /**
     * Resets every chosen count to 0 in place; groups and options stay.
     */
    fun clearModifiers() = categoryModifiers.forEach { c -> c.modifiers?.forEach { it?.count = 0 } }

    fun clearItemOffers() {
        specialOffers = null
    }

    fun addSpecialOffers(offer: CartSpecialOffer) {
        // Creates the list on the first add; clearItemOffers sets it back to null.
        specialOffers = (specialOffers ?: mutableListOf()).apply { add(offer) }
    }

    private fun chosenModifiers() =
        categoryModifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull().filter { it.count > 0 }.map { it.id to it.count }.toSet()

    /**
     * Compares ids and counts as sets, so order doesn't matter; prices and names are not checked.
     */
    fun sameWithParameter(other: FoodParameter) =
        parameterId == other.parameterId && chosenModifiers() == other.chosenModifiers()
}

class Food : FoodEntry, Parcelable, Serializable {
    var id: Int = 0
    var name: String = ""
    var description: String? = null
    var image: String? = null
    var categoryId: Int = 0
    var parameters: List<FoodParameter>? = null
    var cartSettings: CartSettings? = null
    /** Ids of the labels shown on the item and used by the label filter. */
    var labels: List<Int>? = null
    var isOnlyInforming: Boolean = false

    var chosenParameterPosition: Int = 0
    /** The quantity chosen on the modifiers screen. */
    var modifierCount: Int = 1

    /**
     * The stored position is clamped, so a stale position picks the first or last parameter. A
     * null or empty list throws.
     */
    var chosenParameter: FoodParameter
        get() = parameters!![chosenParameterPosition.coerceIn(0, parameters!!.size - 1)]
        set(value) {
            val list = parameters!!
            // A value whose parameterId isn't in the list is ignored. Otherwise it replaces that
            // entry in a new list and becomes chosen: id 7 found at index 2 sets position 2.
            val index = list.indexOfFirst { it.parameterId == value.parameterId }
            if (index >= 0) {
                parameters = list.toMutableList().also { it[index] = value }
                chosenParameterPosition = index
            }
        }

    val chosenParameterId: Int get() = chosenParameter.parameterId

    /**
     * Reads and writes the chosen parameter's counter, so switching parameters switches which
     * counter these calls change.
     */
    var parameterCount: Int
        get() = chosenParameter.count
        set(value) {
            chosenParameter.count = value
        }

    val isHasMoreOneParameters get() = (parameters?.size ?: 0) > 1

    fun incParameterCount() {
        parameterCount++
    }

    fun decParameterCount() {
        // Stops at 0, so the counter never goes negative through this method.
        if (parameterCount > 0) parameterCount--
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    companion object CREATOR : Parcelable.Creator<Food> {
        override fun createFromParcel(source: Parcel): Food = Gson().fromJson(source.readString(), Food::class.java)
        override fun newArray(size: Int) = arrayOfNulls<Food>(size)
    }
}
