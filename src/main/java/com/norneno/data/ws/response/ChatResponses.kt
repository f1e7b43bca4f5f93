/*
 * Response bodies for chat messages, message read states, notifications, vacancies and sending a
 * candidate. Each also carries the inherited error.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.Notification
import com.norneno.data.dto.chat.Message
import com.norneno.data.dto.vacancies.Vacancy

class GetChatResponse(val data: List<Message>? = null) : BaseResponse()

/** Read state by message id. */
class MessageStatusesResponse(val statuses: Map<String, Boolean>? = null) : BaseResponse()

class NotificationResponse(val notifications: List<Notification>? = null) : BaseResponse()

class VacanciesResponse(val vacancies: List<Vacancy>? = null) : BaseResponse()

class VacancyResponse(val vacancy: Vacancy? = null) : BaseResponse()

/**
 * Defaults to false when the answer omits the flag.
 */
class NewCandidateResponse(val isError: Boolean = false) : BaseResponse()
