/*
 * Declares the Retrofit service for the backend's REST endpoints: login and token calls, user
 * profile and settings, call history, voice messages, favorites, files, phonebook and employee
 * lookup. Retrofit builds the implementation, and every call goes through the OkHttp client it is
 * built with, so the retry and 401 interceptors in this package see each request. The interface
 * keeps no token state, so most methods take the Authorization header value and the numeric user
 * id as parameters on every call. Suspend methods return a Response whose isSuccessful the caller
 * must check, while plain methods return a Call that must be run with execute or enqueue.
 */
package com.galvevik.vera.swyx.restservice

import com.galvevik.vera.swyx.entity.data.ChatConfigurationDto
import com.galvevik.vera.swyx.entity.data.GroupsDto
import com.galvevik.vera.swyx.entity.data.NumbersDto
import com.galvevik.vera.swyx.entity.data.PresenceConfigurationDto
import com.galvevik.vera.swyx.entity.data.SipRegisterToken
import com.galvevik.vera.swyx.entity.data.SwyxContactsPresenceListDTO
import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import com.galvevik.vera.swyx.entity.model.AccessToken
import com.galvevik.vera.swyx.entity.model.CallForwardingSettings
import com.galvevik.vera.swyx.entity.model.CompanyContactsList
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.entity.model.PasswordResetRequest
import com.galvevik.vera.swyx.entity.model.PasswordResetResponse
import com.galvevik.vera.swyx.entity.model.RecentCall
import com.galvevik.vera.swyx.entity.model.ServiceVersionResponse
import com.galvevik.vera.swyx.entity.model.SwyxFavorite
import com.galvevik.vera.swyx.entity.model.TenantFederationInfo
import com.galvevik.vera.swyx.entity.model.TenantInfo
import com.galvevik.vera.swyx.entity.model.VoiceMessage

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface RestApi {


    /**
     * Posts the credential map as a JSON body. The three timeout values are sent as request
     * headers named CONNECT_TIMEOUT, READ_TIMEOUT and WRITE_TIMEOUT, and neither interceptor in
     * this package reads them. The path contains "login", so RetryInterceptor may retry it while
     * signed in.
     */
    @Headers("Accept: application/json", "Content-Type:application/json")
    @POST("login/acquiretoken")
    suspend fun getAccessToken(
        @Body auth: HashMap<String, String>,
        @Header("CONNECT_TIMEOUT") connectTimeout: Int,
        @Header("READ_TIMEOUT") readTimeout: Int,
        @Header("WRITE_TIMEOUT") writeTimeout: Int,
    ): Response<AccessToken>

    /**
     * The refresh token goes in the token query parameter rather than the body, and an
     * Authorization header is sent alongside it.
     */
    @Headers("Accept: application/json", "Content-Type:application/json")
    @POST("login/refreshtoken")
    suspend fun getRefreshToken(
        @Query("token") refreshToken: String,
        @Header("Authorization") authHeaderVal: String
    ): Response<AccessToken>

    /**
     * Looks the tenant up by the organizational account in the query string, with no Authorization
     * header attached.
     */
    @GET("login/tenantinfo")
    @Headers("Accept: application/json", "Content-Type:application/json")
    suspend fun getTenantInfo(
        @Query("organizationalAccount") user: String
    ): Response<TenantInfo>

    /**
     * Takes no parameters and sends no Authorization header.
     */
    @GET("login/serviceversion")
    @Headers("Accept: application/json")
    suspend fun getServiceVersion(): Response<ServiceVersionResponse>

    /**
     * Takes no user id, only the Authorization header, unlike the user/{userId} methods below.
     */
    @GET("user/me")
    suspend fun getCurrentUser(
        @Header("Authorization") token: String,
    ): Response<SwyxProfileDTO>


    @GET("user/{userId}")
    suspend fun getUserProfile(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
    ): Response<SwyxProfileDTO>

    @GET("user/{userId}/numbers")
    suspend fun getUserProfileNumbers(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
    ): Response<List<NumbersDto>>




    /**
     * Returns the whole list in one response, with no paging parameters, unlike getEmployeeList.
     */
    @GET("user/{userId}/calls")
    @Headers("Accept: application/json")
    suspend fun getRecentCalls(
        @Path("userId") userId: Int,
        @Header("Authorization") token: String
    ): Response<List<RecentCall>>

    /**
     * Non-suspend and typed Call<Void>, so the caller runs it and reads only the status. It clears
     * every entry, while deleteRecentCall below removes the single callId.
     */
    @DELETE("user/{userId}/calls")
    @Headers("Accept: application/json", "Content-Type:application/json")
    fun deleteAllRecentCalls(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String
    ): Call<Void>

    @DELETE("user/{userId}/calls/{callId}")
    @Headers("Accept: application/json", "Content-Type:application/json")
    fun deleteRecentCall(
        @Path("userId") userId: Int,
        @Path("callId") callId: Int,
        @Header("Authorization") authHeaderVal: String
    ): Call<Void>

    /**
     * Takes the header before the path id, the reverse of the other user methods. Retrofit binds
     * by annotation, so the order only matters to positional callers. The ResponseBody comes back
     * undecoded and must be closed by the caller.
     */
    @GET("user/{userId}/accesstoken")
    fun getSwyxWareTokenFromEntraToken(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: Int,
    ): Call<ResponseBody>


    @GET("user/{userId}/chatconfiguration")
    suspend fun getChatConfiguration(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
    ): Response<ChatConfigurationDto>

    /**
     * Sends the full ChatConfigurationDto as the body, and the reply is kept as a raw
     * ResponseBody.
     */
    @PUT("user/{userId}/chatconfiguration")
    suspend fun putChatConfiguration(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
        @Body chatConfiguration: ChatConfigurationDto
    ): Response<ResponseBody>


    @GET("user/{userId}/presenceconfiguration")
    suspend fun getPresenceConfiguration(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
    ): Response<PresenceConfigurationDto>

    @PUT("user/{userId}/presenceconfiguration")
    suspend fun updatePresenceConfiguration(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
        @Body presenceConfiguration: PresenceConfigurationDto
    ): Response<ResponseBody>

    /**
     * Not scoped to a user: there is no userId path segment, only the clientTimestamp query and
     * the header.
     */
    @GET("employees/presence")
    suspend fun getPresenceForEmployees(
        @Query("clientTimestamp") clientTimestamp: Long,
        @Header("Authorization") authHeaderVal: String,
    ): Response<SwyxContactsPresenceListDTO>

    @GET("user/{userId}/forwardingconfiguration")
    suspend fun getForwardingConfiguration(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
    ): Response<CallForwardingSettings>

    @PUT("user/{userId}/forwardingconfiguration")
    suspend fun putForwardingConfiguration(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
        @Body callForwardingSettings: CallForwardingSettings
    ): Response<ResponseBody>

    /**
     * Accept is application/byte, so the certificate comes back as raw bytes in ResponseBody
     * rather than JSON. The pfxPassword travels in the query string. The path contains
     * "connector", so RetryInterceptor may retry it.
     */
    @GET("connector/{userId}/clientcertificate")
    @Headers("Accept: application/byte", "Content-Type:application/json")
    suspend fun getClientCertificate(
        @Path("userId") userId: Int,
        @Query("pfxPassword") certPassCode: String,
        @Header("Authorization") authHeaderVal: String
    ): Response<ResponseBody>

    /**
     * Returns Call<Boolean>, which the configured converter decodes from the body. This is also a
     * "connector" path that RetryInterceptor may retry.
     */
    @GET("connector/{userId}/clientcertificate/check")
    fun getCheckClientCertificate(
        @Path("userId") userId: Int,
        @Query("thumbprint") certThumbprint: String,
        @Header("Authorization") authHeaderVal: String
    ): Call<Boolean>

    /**
     * A POST with no body. "sipregistertoken" is one of the three path groups RetryInterceptor
     * retries.
     */
    @POST("user/{userId}/sipregistertoken")
    suspend fun getSipRegisterToken(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String
    ): Response<SipRegisterToken>

    /**
     * Sends no Authorization header.
     */
    @GET("login/tenantfederationinfo")
    @Headers("Accept: application/json")
    suspend fun getTenantFederationInfo(): Response<TenantFederationInfo>


    @GET("user/{userId}/groups")
    suspend fun getUserGroups(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
    ): Response<List<GroupsDto>>


    /**
     * Returns a Call with a raw ResponseBody so the caller can read the bytes, and the body must
     * be closed after reading.
     */
    @GET("user/{userId}/voicemessages/{callId}/download")
    fun downloadVoiceMessage(
        @Path("userId") userId: Int,
        @Path("callId") callId: Int,
        @Header("Authorization") authHeaderVal: String
    ): Call<ResponseBody>

    @GET("user/{userId}/voicemessages")
    suspend fun getAllVoiceMessages(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String
    ): Response<List<VoiceMessage>>

    /**
     * The viewed flag is serialized as a bare JSON boolean body.
     */
    @PUT("user/{userId}/voicemessages/{callId}/viewed")
    suspend fun setVoiceMessageViewed(
        @Path("userId") userId: Int,
        @Path("callId") callId: Int,
        @Header("Authorization") authHeaderVal: String,
        @Body viewed: Boolean
    ): Response<ResponseBody>

    @DELETE("user/{userId}/voicemessages/{callId}")
    fun deleteVoiceMessage(
        @Path("userId") userId: Int,
        @Path("callId") callId: Int,
        @Header("Authorization") authHeaderVal: String
    ): Call<Void>

    @DELETE("user/{userId}/voicemessages")
    fun deleteAllVoiceMessages(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String
    ): Call<Void>

    /**
     * The image goes in a RequestBody the caller builds, which carries its own content type.
     */
    @PUT("user/{userId}/image")
    suspend fun updateImage(
        @Path("userId") userId: Int,
        @Body file: RequestBody,
        @Header("Authorization") authHeaderVal: String
    ): Response<String>

    /**
     * Deletes by the String fileId under files/, not by user id, and getFile below reads the same
     * path.
     */
    @DELETE("files/{fileId}")
    suspend fun deleteImage(
        @Path("fileId") fileId: String,
        @Header("Authorization") authHeaderVal: String
    ): Response<String>

    @GET("files/{fileId}")
    suspend fun getFile(
        @Path("fileId") fileId: String,
        @Header("Authorization") authHeaderVal: String
    ): Response<ResponseBody>




    @GET("user/{userId}/favorites")
    suspend fun getAllFavorites(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String
    ): Response<List<SwyxFavorite>>

    /**
     * Sends the whole favorites list in one PUT, while deleteFavorite removes a single entry by
     * favoriteId.
     */
    @PUT("user/{userId}/favorites")
    suspend fun putFavorites(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
        @Body favorites: List<SwyxFavorite>
    ): Response<ResponseBody>

    @DELETE("user/{userId}/favorites/{favoriteId}")
    suspend fun deleteFavorite(
        @Path("userId") userId: Int,
        @Header("Authorization") authHeaderVal: String,
        @Path("favoriteId") favoriteId: Int
    ): Response<ResponseBody>



    /**
     * The trailing slash is part of the relative path that Retrofit resolves against the base URL.
     */
    @GET("phonebook/")
    @Headers("Accept: application/json")
    suspend fun getPhonebookContacts(
        @Query("clientTimestamp") clientTimestamp: Long,
        @Header("Authorization") authToken: String,
    ): Response<CompanyContactsList>

    /**
     * Paged by paginationIndex and paginationCount. A null matchcode makes Retrofit leave out the
     * search query parameter entirely.
     */
    @GET("employees/")
    @Headers("Accept: application/json")
    suspend fun getEmployeeList(
        @Query("paginationIndex") paginationIndex: Long,
        @Query("paginationCount") paginationCount: Long,
        @Query("search") matchcode: String?,
        @Header("Authorization") authToken: String,
    ): Response<List<EmployeeContact>>


    /**
     * Sends no Authorization header, and the credential map is posted as JSON. The path contains
     * "login", so it can be retried while signed in.
     */
    @Headers("Accept: application/json", "Content-Type:application/json")
    @POST("login/credentials")
    suspend fun changePassword(@Body credential: HashMap<String, String>): Response<ResponseBody>


    /**
     * Unauthenticated, with a typed request body and a typed response.
     */
    @Headers("Accept: application/json", "Content-Type:application/json")
    @POST("login/userpasswordresetrequest/create")
    suspend fun createUserPasswordResetRequest(@Body request: PasswordResetRequest):
            Response<PasswordResetResponse>


}
