package com.norneno.data.dto.foods

import com.google.gson.Gson
import java.io.Serializable

/**
 * ALL_*: any options of the group may be chosen; ONE_*: only one option at a time.
 * *_ONE: an option is taken at most once; *_UNLIMITED: an option may be taken several times.
 */
enum class SelectType { ALL_ONE, ONE_ONE, ALL_UNLIMITED, ONE_UNLIMITED }

class Modifier : Macros() {
    var id: Int = 0
    var name: String = ""
    var cost: Double = 0.0
    var image: String? = null
    var count: Int = 0

    /**
     * Another name for count; both read and write the same field.
     */
    var itemCount: Int
        get() = count
        set(value) {
            count = value
        }
}

class CategoryModifiers : Serializable {
    var id: Int = 0
    var name: String = ""
    var selectType: SelectType = SelectType.ALL_UNLIMITED
    /** Limits on the total count of the group's chosen modifiers; 0 = no maximum. */
    var minCount: Int = 0
    var maxCount: Int = 0
    var modifiers: List<Modifier?>? = null

    /**
     * Any minimum above zero makes the group required.
     */
    val isRequired get() = minCount > 0
    /**
     * For example, ONE_ONE with minCount 1 and exactly one modifier.
     */
    val isOnlyOneRequired get() = selectType == SelectType.ONE_ONE && isRequired && modifiers.orEmpty().size == 1
    val selectedCount get() = modifiers.orEmpty().sumOf { it?.count ?: 0 }

    /**
     * A deep copy through JSON, so changing the clone's modifier counts leaves this group
     * unchanged.
     */
    fun clone(): CategoryModifiers = Gson().let { it.fromJson(it.toJson(this), CategoryModifiers::class.java) }
}
