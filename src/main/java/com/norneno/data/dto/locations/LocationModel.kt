package com.norneno.data.dto.locations

import androidx.annotation.DrawableRes

data class LocationModel(
    val modelId: String?,
    val modelType: LocationModelType,
    @DrawableRes val iconResId: Int,
    val name: String,
)

enum class LocationModelType { DISTRICT, PICKUP }

enum class LocationViewState { FIRST_START, CHANGED_COUNTY, CHANGED_CITY, CHANGED_NOTHING }
