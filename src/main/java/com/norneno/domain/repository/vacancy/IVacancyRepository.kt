/*
 * Loads vacancy lists and single vacancies through the controller, wrapping the caller's callback
 * so that answers arriving after detach are ignored. Each load captures the generation counter,
 * and detach increments it, which turns every earlier inner callback into a no-op.
 */
package com.norneno.domain.repository.vacancy

import com.norneno.data.dto.vacancies.Vacancy
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.BaseCommand
import com.norneno.domain.command.GetVacanciesCommand
import com.norneno.domain.command.GetVacancyCommand
import com.norneno.domain.controller.IController
import javax.inject.Inject

interface IVacancyRepository {
    fun loadVacancies(callback: ErrorLoadCallback<List<Vacancy>>, forceRefresh: Boolean)
    fun loadVacancy(id: String, callback: ErrorLoadCallback<Vacancy?>)

    /** Answers still on their way are dropped. */
    fun detach()
}

class VacancyRepository @Inject constructor(private val controller: IController) : IVacancyRepository {
    private var generation = 0

    override fun loadVacancies(callback: ErrorLoadCallback<List<Vacancy>>, forceRefresh: Boolean) =
        load(GetVacanciesCommand(), callback, forceRefresh) { it.vacancies.orEmpty() }

    override fun loadVacancy(id: String, callback: ErrorLoadCallback<Vacancy?>) =
        load(GetVacancyCommand(id), callback, false) { it.vacancy }

    override fun detach() {
        generation++
    }

    private fun <R, T> load(command: BaseCommand<R>, callback: BaseLoadCallback<T>, force: Boolean, map: (R) -> T) {
        val started = generation
        val inner = BaseLoadCallback<R>()
        // A forced load sets clearCache and passes !force, that is false, as the last argument to
        // execute.
        inner.clearCache = force
        inner.onPreExecute = { if (generation == started) callback.start() }
        // For example, a load starts at generation 0 and detach makes it 1, so the late success is
        // dropped.
        inner.onSuccess = { if (generation == started) callback.success(map(it)) }
        inner.onError = { if (generation == started) callback.error(it) }
        controller.execute(command, inner, !force)
    }
}
