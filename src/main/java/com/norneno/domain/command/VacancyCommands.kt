/*
 * Commands for job vacancies: the list, one vacancy, and a multipart application with a photo. The
 * list and each vacancy are cached under their own keys, not as user data.
 */
package com.norneno.domain.command

import com.norneno.data.dto.PhoneInfo
import com.norneno.data.ws.response.NewCandidateResponse
import com.norneno.data.ws.response.VacanciesResponse
import com.norneno.data.ws.response.VacancyResponse
import java.io.File

class GetVacanciesCommand : BaseCommand<VacanciesResponse>() {
    override val cacheKey get() = "vacancies"
    override fun execute() = request(api.getVacancies(), VacanciesResponse::class.java)
}

class GetVacancyCommand(private val id: String) : BaseCommand<VacancyResponse>() {
    /**
     * One key per id, for example vacancy_7.
     */
    override val cacheKey get() = "vacancy_$id"
    override fun execute() = request(api.getVacancy(id), VacancyResponse::class.java)
}

/** An application for vacancy [vacancyId] with the candidate's photo and answers. */
class NewCandidateCommand(
    private val vacancyId: String,
    private val photo: File,
    name: String,
    phone: PhoneInfo,
    birthday: String,
    gender: String,
    education: String,
    email: String,
    message: String,
    telegram: Boolean,
    whatsapp: Boolean,
    viber: Boolean,
    facebook: Boolean,
) : BaseCommand<NewCandidateResponse>() {
    /**
     * Built at construction, so the answers are fixed then; booleans are sent as the text true or
     * false, and a null phone format as an empty string.
     */
    private val fields = textParts(
        "name" to name, "phone" to phone.number, "phone_format_id" to phone.formatId.orEmpty(),
        "birthday" to birthday, "gender" to gender, "education" to education, "email" to email, "message" to message,
        "telegram" to "$telegram", "whatsapp" to "$whatsapp", "viber" to "$viber", "facebook" to "$facebook",
    )

    override fun execute() =
        request(api.newCandidate(vacancyId, fields, imagePart("photo", photo)), NewCandidateResponse::class.java)
}
