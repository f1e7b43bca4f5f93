/*
 * A job opening with its texts, count, salary and images; id defaults to empty and every other
 * field may be null.
 */
package com.norneno.data.dto.vacancies

class Vacancy(
    val id: String = "",
    val name: String? = null,
    val description: String? = null,
    val cause: String? = null,
    val count: Int? = null,
    val requirements: String? = null,
    val duties: String? = null,
    val conditions: String? = null,
    val salary: String? = null,
    val image: String? = null,
    val imageFull: String? = null,
)
