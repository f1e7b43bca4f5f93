/*
 * A district or pickup point with its icon and name, tagged by LocationModelType; Serializable, so
 * it can be put in an Intent or Bundle.
 */
package com.norneno.data.dto.locations

import androidx.annotation.DrawableRes
import java.io.Serializable

data class LocationModel(
    val modelId: String?,
    val modelType: LocationModelType,
    @DrawableRes val iconResId: Int,
    val name: String,
) : Serializable

enum class LocationModelType { DISTRICT, PICKUP }

enum class LocationViewState { FIRST_START, CHANGED_COUNTY, CHANGED_CITY, CHANGED_NOTHING }
