package com.norneno.domain.command

import com.norneno.data.dto.feedback.FeedBackType
import com.norneno.data.pref.FeedbackBanPref
import com.norneno.data.ws.response.FeedBackResponse
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.data.ws.response.SendFeedBackResponse
import com.norneno.data.ws.response.SuccessResponse
import feedback.FeedbackActions
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/** [count] reviews of [userType], after review [itemId] when given; reviews the user complained about are left out. */
class GetFeedBacksCommand(private val userType: FeedbackActions, private val count: Int, private val itemId: String?) :
    BaseCommand<FeedBackResponse>() {
    /**
     * Every request argument is in the key, so each page is cached separately; a null itemId
     * prints as null, so the first page of 20 gets feedbacks_<type>_20_null.
     */
    override val cacheKey get() = "feedbacks_${userType.name}_${count}_$itemId"

    override fun execute(): FeedBackResponse {
        val response = request(api.getFeedbacks(userType.name.lowercase(), count, itemId), FeedBackResponse::class.java)
        // The ban list is read on each run, but a page answered from the cache keeps whatever was
        // filtered when it was stored.
        val banned = FeedbackBanPref.bannedIds
        // A null feedBacks list passes through as null.
        return FeedBackResponse(response.feedBacks?.filter { it.id !in banned })
    }
}

class GetOrderFeedBackCommand : BaseCommand<OrderFeedBackResponse>() {
    /**
     * Marked as user data but has no cache key, so its result is never cached.
     */
    override val isUserData get() = true
    override fun execute() = request(api.getOrderFeedbacks(), OrderFeedBackResponse::class.java)
}

class SendFeedBackCommand(private val message: String, private val type: FeedBackType, private val orderId: String) :
    BaseCommand<SendFeedBackResponse>() {
    override fun execute() = request(api.sendFeedback(message, type.name.lowercase(), orderId), SendFeedBackResponse::class.java)
}

class SendFeedbackWithImageCommand(
    private val message: String,
    private val type: FeedBackType,
    private val image: File,
    private val orderId: String,
) : BaseCommand<SendFeedBackResponse>() {
    override fun execute() = request(
        api.sendFeedbackWithImage(textParts("message" to message, "type" to type.name.lowercase(), "order_id" to orderId), imagePart("image", image)),
        SendFeedBackResponse::class.java
    )
}

class ComplaintCommand(private val feedbackId: Int, private val message: String) : BaseCommand<SuccessResponse>() {
    override fun execute() = request(api.complaint(feedbackId, message), SuccessResponse::class.java)
}

fun imagePart(name: String, file: File): MultipartBody.Part =
    MultipartBody.Part.createFormData(name, file.name, RequestBody.create(MediaType.parse("image/*"), file))

fun textParts(vararg fields: Pair<String, String>): Map<String, RequestBody> =
    fields.associate { it.first to RequestBody.create(MediaType.parse("text/plain"), it.second) }
