/*
 * Declares the shop server's HTTP endpoints for Retrofit, grouped into account, history and
 * feedback, chat, vacancies, menu and ordering. Each method only builds a Call; nothing is sent
 * until the caller executes or enqueues it, and one Call object can run only once. The annotations
 * on each argument decide how it is encoded (query, path, form field or multipart part), and JSON
 * bodies go through the converter the Retrofit instance was built with.
 */
package app.network

import com.norneno.data.ws.response.AboutResponse
import com.norneno.data.ws.response.AuthResponse
import com.norneno.data.ws.response.ClientBonusesResponse
import com.norneno.data.ws.response.ClientResponse
import com.norneno.data.ws.response.DocumentsResponse
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norneno.data.dto.address.Address
import com.norneno.data.ws.response.AddressesResponse
import com.norneno.data.ws.response.BaseResponse
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.data.ws.response.GetPromoOfferResponse
import com.norneno.data.ws.response.CheckSpecialOffersResponse
import com.norneno.data.ws.response.SendAddressResponse
import retrofit2.http.DELETE
import retrofit2.http.Url
import com.norneno.data.ws.response.GeocodingProtocolResponse
import com.norneno.data.ws.response.LocationsResponse
import com.norneno.data.ws.response.SendStaticResponse
import com.norneno.data.dto.chat.MessageStatusBody
import com.norneno.data.ws.response.CancelOrderResponse
import com.norneno.data.ws.response.FeedBackResponse
import com.norneno.data.ws.response.GetChatResponse
import com.norneno.data.ws.response.MessageStatusesResponse
import com.norneno.data.ws.response.NewCandidateResponse
import com.norneno.data.ws.response.NotificationResponse
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.data.ws.response.OrderHistoryResponse
import com.norneno.data.ws.response.SendFeedBackResponse
import com.norneno.data.ws.response.SendOrderResponse
import com.norneno.data.ws.response.SendWebOrderResponse
import com.norneno.data.ws.response.SuccessResponse
import com.norneno.data.ws.response.TranslateResponse
import com.norneno.data.ws.response.VacanciesResponse
import com.norneno.data.ws.response.VacancyResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import query.GeoQuery
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/** The shop server's API (paths relative to .../api/shop/v30/). */
interface API {
    // account: sign-in, client, bonuses, about
    @POST("client/auth")
    fun signIn(@Query("telegram") isTelegram: Boolean, @Body body: JsonObject): Call<AuthResponse>

    /**
     * The same path serves two calls: GET reads the client and POST updates it with a JSON body.
     */
    @GET("client")
    fun getClient(): Call<ClientResponse>

    @POST("client")
    fun updateClient(@Body body: JsonObject): Call<ClientResponse>

    @POST("client/signout")
    fun signOut(): Call<ClientResponse>

    /**
     * The email goes in the query string, not in a body.
     */
    @POST("client/data/download")
    fun downloadUserData(@Query("email") email: String): Call<SuccessResponse>

    @POST("client/data/delete")
    fun deleteUserData(): Call<SuccessResponse>

    /**
     * Paged by a cursor: Retrofit leaves out a null last_id, so null requests the first page.
     */
    @GET("client/bonuses")
    fun getBonuses(@Query("limit") limit: Int, @Query("last_id") lastId: String?): Call<ClientBonusesResponse>

    @GET("about")
    fun getAbout(): Call<AboutResponse>

    @GET("documents")
    fun getDocuments(): Call<DocumentsResponse>

    @GET("locations")
    fun getLocations(): Call<LocationsResponse>

    /**
     * The application's details go in a JSON body.
     */
    @POST("application/register")
    fun registerApplication(@Body body: JsonObject): Call<SendStaticResponse>

    @GET("geo/protocol")
    fun getGeoProtocol(): Call<GeocodingProtocolResponse>

    /** A geocoder request at the full address the geo protocol built. */
    @GET
    fun geocode(@Url url: String): Call<JsonElement>

    /**
     * addresses is read with GET, written with POST, and removed with DELETE on addresses/{id}.
     */
    @GET("addresses")
    fun getAddresses(): Call<AddressesResponse>

    @POST("addresses")
    fun sendAddress(@Body address: Address): Call<SendAddressResponse>

    /**
     * The id is inserted into the path, so id 42 calls addresses/42.
     */
    @DELETE("addresses/{id}")
    fun deleteAddress(@Path("id") id: Int): Call<BaseResponse>

    // history, reviews, notifications, chat, vacancies
    @GET("orders")
    fun getOrderHistory(@Query("after_id") orderId: String?, @Query("offset") offset: Int): Call<OrderHistoryResponse>

    /**
     * Fetches a single order but returns the same response type as the history list.
     */
    @GET("orders/{id}")
    fun getOrder(@Path("id") orderId: String): Call<OrderHistoryResponse>

    @POST("orders/{id}/cancel")
    fun cancelOrder(@Path("id") orderId: String): Call<CancelOrderResponse>

    /**
     * after_id is a cursor; null leaves it out and starts from the beginning.
     */
    @GET("feedbacks")
    fun getFeedbacks(@Query("type") type: String, @Query("limit") limit: Int, @Query("after_id") afterId: String?): Call<FeedBackResponse>

    @GET("feedbacks/orders")
    fun getOrderFeedbacks(): Call<OrderFeedBackResponse>

    /**
     * FormUrlEncoded is required for the Field parameters, which go in the body as message, type
     * and order_id.
     */
    @FormUrlEncoded
    @POST("feedbacks")
    fun sendFeedback(@Field("message") message: String, @Field("type") type: String, @Field("order_id") orderId: String): Call<SendFeedBackResponse>

    /**
     * Each map entry becomes a part named by its key. JvmSuppressWildcards keeps Kotlin from
     * typing the map values as a wildcard, which Retrofit would reject. The image part carries its
     * own name.
     */
    @Multipart
    @POST("feedbacks/image")
    fun sendFeedbackWithImage(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>, @Part image: MultipartBody.Part,
    ): Call<SendFeedBackResponse>

    /**
     * The feedback id goes in the path and the message in the form body.
     */
    @FormUrlEncoded
    @POST("feedbacks/{id}/complaint")
    fun complaint(@Path("id") feedbackId: Int, @Field("message") message: String): Call<SuccessResponse>

    /**
     * Paged by parent_id and offset; a null parent_id is left out.
     */
    @GET("notifications")
    fun getNotifications(@Query("parent_id") parentId: String?, @Query("offset") offset: Int): Call<NotificationResponse>

    /**
     * Messages are read with POST so the filter can travel in the body.
     */
    @POST("chat/messages")
    fun getChat(@Body filter: GeoQuery): Call<GetChatResponse>

    @POST("chat/send")
    fun sendMessage(@Body message: GeoQuery): Call<SuccessResponse>

    /**
     * Carries only the image part; no text fields are sent.
     */
    @Multipart
    @POST("chat/image")
    fun sendImageMessage(@Part image: MultipartBody.Part): Call<SuccessResponse>

    @POST("chat/statuses")
    fun messageStatuses(@Body body: MessageStatusBody): Call<MessageStatusesResponse>

    @GET("vacancies")
    fun getVacancies(): Call<VacanciesResponse>

    @GET("vacancies/{id}")
    fun getVacancy(@Path("id") id: String): Call<VacancyResponse>

    /**
     * Sends the vacancy id in the path, the form fields as named parts and the photo as its own
     * part.
     */
    @Multipart
    @POST("vacancies/{id}/candidates")
    fun newCandidate(
        @Path("id") vacancyId: String, @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part photo: MultipartBody.Part,
    ): Call<NewCandidateResponse>

    @POST("specialOffers/check")
    fun checkSpecialOffers(@Body body: JsonObject): Call<CheckSpecialOffersResponse>

    // menu
    @GET("branch/data")
    fun getBranchData(): Call<BranchDataResponse>

    @GET("specialOffers/promo")
    fun getPromoSpecialOffer(@Query("code") promoCode: String): Call<GetPromoOfferResponse>

    // order, payment, translations
    @POST("orders")
    fun sendOrder(@Body order: GeoQuery): Call<SendOrderResponse>

    /**
     * The caller picks the action path segment; checkTransaction returns the same response type
     * for an existing order.
     */
    @POST("orders/web/{action}")
    fun sendWebOrder(@Path("action") action: String, @Body params: GeoQuery): Call<SendWebOrderResponse>

    @GET("orders/{id}/transaction")
    fun checkTransaction(@Path("id") orderId: String): Call<SendWebOrderResponse>

    /**
     * Fetches the translations as a single response.
     */
    @GET("translates")
    fun getTranslates(): Call<TranslateResponse>
}
