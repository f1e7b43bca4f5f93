/*
 * Lists pickup addresses in a RecyclerView and a map button, both of which come from the inflated
 * layout. The adapter exists from construction, so items and the selection callback can be set at
 * any time. The list is hooked to the adapter once inflation finishes. The button callback needs
 * the inflated button, so it must be set after that point.
 */
package com.norneno.presentation.feature.pickup.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.pickup.PickupAddress
import pickup.ui.PickupAddressAdapter
import ru.NorneNo.EssentukiShawerma.R

/** The city's pickup points as a list, with a button that shows them on the map. */
class PickupAddressPersonalView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Built together with the view, so setAddresses and setSelectAddressListener work before the
     * list is attached.
     */
    private val adapter = PickupAddressAdapter().apply { enabled = false }

    /**
     * The RecyclerView is one of the XML children, so it exists only once they are inflated;
     * before this point it could not be looked up.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<RecyclerView>(R.id.pickupAddressesList).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
    }

    fun setAddresses(addresses: List<PickupAddress>) = adapter.setItems(addresses)

    fun setSelectAddressListener(listener: (PickupAddress) -> Unit) = adapter.setListener(listener)

    /**
     * The button is looked up on every call, so this must run after inflation; until then the
     * lookup finds nothing and the call fails.
     */
    fun setOnButtonClickListener(listener: () -> Unit) =
        findViewById<View>(R.id.pickupAddressesMapButton).setOnClickListener { listener() }
}
