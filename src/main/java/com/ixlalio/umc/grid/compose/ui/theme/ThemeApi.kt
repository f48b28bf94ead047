/*
 * Declares Retrofit endpoints that fetch or probe three per-account JSON branding files (labels,
 * variables, pictograms) and builds one shared client for them. Callers reach the interface
 * through getInstance, which builds it lazily on first use. Each method returns an unexecuted
 * Call, so the caller decides whether to execute or enqueue it. GET calls decode their bodies with
 * kotlinx.serialization, while HEAD calls yield only status and headers.
 */
package com.ixlalio.umc.grid.compose.ui.theme

import android.util.Log
import com.galvevik.vera.utils.common.interfaces.RegexUtils
import com.ixlalio.umc.grid.compose.ui.theme.data.LabelsData
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramsData
import com.ixlalio.umc.grid.compose.ui.theme.data.VariablesResponse
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Headers
import retrofit2.http.Path

interface ThemeApi {

    @Headers("Accept: application/json")
    @GET("/branding/{account_id}/labels.json")
    fun getLabels(@Path("account_id") accountId: String): Call<LabelsData>

    @Headers("Accept: application/json")
    @GET("/branding/{account_id}/variables.json")
    fun getVariables(@Path("account_id") accountId: String): Call<VariablesResponse>

    @Headers("Accept: application/json")
    @GET("/branding/{account_id}/pictograms.json")
    fun getPictograms(@Path("account_id") accountId: String): Call<PictogramsData>

    /**
     * The HEAD variants use the same paths as the GETs but return Call<Void>, because a HEAD
     * response carries no body to decode.
     */
    @Headers("Accept: application/json")
    @HEAD("/branding/{account_id}/labels.json")
    fun headLabels(@Path("account_id") accountId: String): Call<Void>

    @Headers("Accept: application/json")
    @HEAD("/branding/{account_id}/variables.json")
    fun headVariables(@Path("account_id") accountId: String): Call<Void>

    @Headers("Accept: application/json")
    @HEAD("/branding/{account_id}/pictograms.json")
    fun headPictograms(@Path("account_id") accountId: String): Call<Void>

    companion object {
        const val THEME_BASE_URL = "https://branding.example/"

        // Hold a single instance. @Volatile ensures changes are immediately visible to all threads.
        @Volatile
        private var instance: ThemeApi? = null

        // The first null check runs without the lock, so later calls skip synchronizing. The
        // second check inside the lock stops two threads that both saw null from each building a
        // client.
        fun getInstance(): ThemeApi {
            // The "double-checked locking" pattern
            return instance ?: synchronized(this) {
                instance ?: build().also { instance = it }
            }
        }

        private fun build(): ThemeApi {
            val logging = HttpLoggingInterceptor { message ->
                val safeMessage = RegexUtils.maskSensitiveData(message)
                // Each log line passes through RegexUtils.maskSensitiveData before logging, and an
                // empty string is logged when that call returns null.
                Log.d("OkHttp", safeMessage ?: "")
            }
            // BASIC logs only the request and response lines, so bodies are not written to Logcat.
            logging.level = HttpLoggingInterceptor.Level.BASIC

            // Redact the Authorization header
            logging.redactHeader("Authorization")

            // Build your OkHttpClient with the interceptor
            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(logging) // Add the interceptor here!
                .protocols(listOf(Protocol.HTTP_1_1))
                .build()

            // The same Json configuration serves every GET method's response type.
            val json = Json {
                // Extra server fields are skipped instead of failing decoding.
                ignoreUnknownKeys = true
                isLenient = true
                // When decoding, absent keys for nullable properties without defaults become null
                // instead of raising a missing-field error.
                explicitNulls = false // Prevents sending "field": null if you have nullable fields
            }

            // The base URL ends with a slash, as Retrofit requires. Because the endpoint paths
            // start with "/", they resolve from the host root.
            return Retrofit.Builder()
                .baseUrl(THEME_BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(ThemeApi::class.java)
        }
    }

}
