/*
 * Lists three fields of activity, with OTHER for the rest.
 */
package com.norneno.data.dto

enum class ActivityField { FOOD_AND_DRINK, FLOWERS, OTHER }
