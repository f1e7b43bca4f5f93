/*
 * Shows a list of LocationModel items through LocationAdapter, narrowed by a search field whose
 * text is matched against each item's name. The full list is kept in items, and filter always
 * rebuilds the adapter's contents from it using the current query, so setItems and typing take the
 * same path. initList attaches the adapter and wires the field and the map button, so nothing is
 * listed before it runs. Taps reach the caller through onItemSelected, and showing or hiding the
 * search is reported through onSearchVisibilityChanged.
 */
package com.norneno.presentation.feature.locations.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.addTextChangedListener
import app.bottomdialog.setVisible
import app.location.LocationAdapter
import com.norneno.data.dto.locations.LocationModel
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import utils.RouterHolder

/** List of districts or pickup points with a search field that filters it by name. */
class LocationListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var items: List<LocationModel> = emptyList()
    private var onItemSelected: ((String?) -> Unit)? = null
    private var onSearchVisibilityChanged: ((Boolean) -> Unit)? = null
    /**
     * The adapter's callback reads onItemSelected only at tap time, so a listener set after
     * construction still receives selections.
     */
    private val adapter = LocationAdapter { onItemSelected?.invoke(it) }.apply { enabled = false }
    /**
     * Looked up on every access, so it only works once the layout holding locationListSearch is
     * inside this view.
     */
    private val search: EditText get() = findViewById(R.id.locationListSearch)

    fun setMapVisible(visible: Boolean) = findViewById<View>(R.id.goToMap).setVisible(visible)

    fun setItems(list: List<LocationModel>) {
        items = list
        // Reapplies the current query so a new list arrives already filtered; with an empty query
        // every name matches and the whole list shows.
        filter(search.text.toString())
    }

    fun setOnItemSelected(listener: (String?) -> Unit) {
        onItemSelected = listener
    }

    fun setOnSearchVisibilityChanged(listener: (Boolean) -> Unit) {
        onSearchVisibilityChanged = listener
    }

    /**
     * Call once after the layout is inflated; until then the recycler has no layout manager or
     * adapter.
     */
    fun initList() {
        findViewById<RecyclerView>(R.id.locationListRecycler).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        search.addTextChangedListener { filter(it) }
        // Losing focus with an empty field hides the search, while a field that still holds text
        // stays open.
        search.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && search.text.isEmpty()) setSearchVisible(false)
        }
        findViewById<View>(R.id.goToMap).setOnClickListener {
            RouterHolder.getRouter().navigateTo(ScreenFactory.pickupScreen(false, true))
        }
    }

    fun setSearchVisible(visible: Boolean) {
        search.setVisible(visible)
        // Hiding also clears the query, so the next time the search opens it starts empty.
        if (visible) search.requestFocus() else search.setText("")
        onSearchVisibilityChanged?.invoke(visible)
    }

    private fun filter(query: String) {
        // The query is trimmed and compared without case: " mall " matches "Mall Street".
        adapter.setItems(items.filter { it.name.contains(query.trim(), ignoreCase = true) })
    }
}
