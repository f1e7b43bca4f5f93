package helpers

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.cart.CartItem
import com.norneno.domain.App

/** Keeps the items of each sent order, by order id, for showing and repeating it later. */
object OrderItemsHelper {
    /**
     * Looked up on every access.
     */
    private val prefs get() = App.instance.getSharedPreferences("order_items", Context.MODE_PRIVATE)

    /**
     * A second save for the same order id overwrites the first; apply writes to disk in the
     * background.
     */
    fun saveOrderItems(items: List<CartItem>, orderId: String) =
        prefs.edit().putString(orderId, Gson().toJson(items)).apply()

    /**
     * Null for an unknown order. The TypeToken keeps the element type, so items come back as
     * CartItem, not maps.
     */
    fun getOrderItems(orderId: String): List<CartItem>? = prefs.getString(orderId, null)
        ?.let { Gson().fromJson(it, object : TypeToken<List<CartItem>>() {}.type) }
}
