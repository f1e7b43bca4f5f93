/*
 * Lets the user pick a city from the server's country list. setLocations keeps the countries and
 * passes them, with the search text, to LocationListAdapter, and every edit of the search field
 * resubmits that same list. A tapped city comes back through onCitySelected; selectCity records it
 * with its country and compares both against LocationPref to set locationsViewState, which
 * shouldClearBasket reads. Nothing is stored until applySelectedLocation copies the selection into
 * LocationPref, so the comparison has to run before that call. The caller switches the error and
 * progress overlays directly.
 */
package com.norneno.presentation.feature.locations.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.location.LocationListAdapter
import app.widget.LoadingProgress
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.locations.LocationViewState
import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.LocationsResponse
import ru.NorneNo.EssentukiShawerma.R

/** The country and city list with its search, error and progress states. */
class LocationsView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), LoadingProgress {

    private var onCitySelected: ((City) -> Unit)? = null
    private var onShowMessage: ((String) -> Unit)? = null
    private var onRetry: (() -> Unit)? = null
    /**
     * The adapter's callback looks up onCitySelected at tap time, so the listener can be set after
     * construction.
     */
    private val adapter = LocationListAdapter(context) { onCitySelected?.invoke(it) }
    /**
     * The last list received; both the search filtering and the country lookup in selectCity read
     * it, not the adapter.
     */
    private var countries: List<Country> = emptyList()
    private var selectedCountry: Country? = null
    private var selectedCity: City? = null

    /** What choosing the selected city changes against the stored location. */
    var locationsViewState: LocationViewState? = null
        private set

    private val search: EditText
    private val errorView: View
    private val progressView: View

    init {
        inflate(context, R.layout.view_locations, this)
        findViewById<RecyclerView>(R.id.locationsList).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        search = findViewById(R.id.locationsSearch)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit resubmits the whole stored list with the new text and leaves the
            // filtering to the adapter.
            override fun afterTextChanged(s: Editable?) = adapter.submitCountries(countries, s.toString())
        })
        errorView = findViewById(R.id.locationsError)
        progressView = findViewById(R.id.locationsProgress)
        findViewById<View>(R.id.locationsRetry).setOnClickListener { onRetry?.invoke() }
    }

    fun setOnCitySelected(listener: (City) -> Unit) {
        onCitySelected = listener
    }

    fun setOnShowMessage(listener: (String) -> Unit) {
        onShowMessage = listener
    }

    fun setOnRetry(listener: () -> Unit) {
        onRetry = listener
    }

    fun setLocations(response: LocationsResponse) {
        // A response without data becomes an empty list, which hasLocations then reports as false.
        countries = response.data?.countries.orEmpty()
        adapter.submitCountries(countries, search.text.toString())
    }

    fun hasLocations() = countries.isNotEmpty()

    fun selectCity(city: City) {
        selectedCity = city
        // The country is the first one whose city list contains this city; a city that no stored
        // country holds leaves selectedCountry null.
        selectedCountry = countries.firstOrNull { country -> country.cityList.orEmpty().contains(city) }
        val storedCity = LocationPref.city
        // The order of the checks decides the result. No stored city always gives FIRST_START, and
        // the country is tested before the city. For example, with country 1 and city 5 stored,
        // picking city 9 in country 2 gives CHANGED_COUNTY, and picking city 9 in country 1 gives
        // CHANGED_CITY.
        locationsViewState = when {
            storedCity == null -> LocationViewState.FIRST_START
            LocationPref.country?.id != selectedCountry?.id -> LocationViewState.CHANGED_COUNTY
            storedCity.id != city.id -> LocationViewState.CHANGED_CITY
            else -> LocationViewState.CHANGED_NOTHING
        }
    }

    /** The stored city, when the list still holds it, is the selected one. */
    fun selectSavedLocation(response: LocationsResponse) {
        // With no stored city, nothing is selected and the state keeps its previous value.
        val storedId = LocationPref.city?.id ?: return
        // The city is matched by id within the given response, but selectCity finds its country in
        // the stored list, so setLocations should already have received this response.
        response.data?.countries.orEmpty().flatMap { it.cityList.orEmpty() }
            .firstOrNull { it.id == storedId }?.let { selectCity(it) }
    }

    /**
     * Stores whatever the last selectCity call chose.
     */
    fun applySelectedLocation() {
        LocationPref.country = selectedCountry
        LocationPref.city = selectedCity
    }

    /** The basket holds another city's food once the city changes. */
    fun shouldClearBasket() =
        locationsViewState == LocationViewState.CHANGED_CITY || locationsViewState == LocationViewState.CHANGED_COUNTY

    /**
     * Back is offered only when a location was stored before this screen.
     */
    fun isBackAvailable() = LocationPref.isLocationExist

    fun showError() {
        errorView.visibility = View.VISIBLE
    }

    fun hideError() {
        errorView.visibility = View.GONE
    }

    override fun showProgress() {
        progressView.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressView.visibility = View.GONE
    }
}
