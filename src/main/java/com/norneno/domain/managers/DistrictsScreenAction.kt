/*
 * Invoked as a plain function, it opens the districts screen for the current city with its
 * districts as location models. Polygon drawing is enabled when any district has coordinates. With
 * no city, the list is empty and drawing is off.
 */
package com.norneno.domain.managers

import app.bottomdialog.getRouter
import app.bottomdialog.getString
import com.norneno.data.pref.LocationPref
import locations.DistrictHelper
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R

internal object DistrictsScreenAction : () -> Unit {
    override fun invoke() {
        val cityDistricts = LocationPref.city?.districts
        val districts = ArrayList(cityDistricts?.map { DistrictHelper.toLocationModel(it) } ?: listOf())
        val drawPolygons  = cityDistricts?.any { it.polygons?.coordinates != null } ?: false
        getRouter().navigateTo(ScreenFactory.districtsScreen(getString(R.string.location_districts), districts, "REQUEST_DISTRICT", true, drawPolygons), false)
    }
}
