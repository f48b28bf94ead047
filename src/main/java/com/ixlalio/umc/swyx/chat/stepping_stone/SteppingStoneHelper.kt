/*
 * Fetches a stepping stone token over HTTP and reports it through a two-method callback.
 * getSteppingStoneToken builds a new Retrofit client on each call and runs the POST synchronously.
 * It turns each outcome (success, non-2xx status, empty body, network or other exception) into a
 * callback invocation, so it must run off the main thread.
 */
package com.ixlalio.umc.swyx.chat.stepping_stone

import android.util.Log
import com.galvevik.vera.utils.common.interfaces.RegexUtils
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SteppingStoneHelper {

    private val TAG = SteppingStoneHelper::class.java.simpleName
    private const val STEPPING_STONE_URL = "https://stepping-stone.example/"

    interface OnSteppingStoneProvidedCallback {
        fun onSteppingStoneTokenProvided(token: ColigoToken)
        fun onSteppingStoneTokenError(error: Throwable)
    }

    /**
     * Nothing is cached: each call creates a new OkHttp client and Retrofit instance.
     */
    private fun provideSteppingStoneAPI(): RestAPI {
        val loggingInterceptor =  HttpLoggingInterceptor {
            // Each log line goes through RegexUtils.maskSensitiveData first; a null result logs an
            // empty string.
            val msgMasked = RegexUtils.maskSensitiveData(it)
            Log.d("OkHttp - SteppingStone", msgMasked ?: "")
        }.apply {
            // BASIC logs request and response lines only, and the Authorization header is redacted
            // should headers ever be logged.
            level = HttpLoggingInterceptor.Level.BASIC
            redactHeader("Authorization")
        }
        // HTTP/1.1 only, no automatic retry on connection failure, and 30-second connect and read
        // timeouts.
        val httpClient = OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(STEPPING_STONE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RestAPI::class.java)
    }

    fun getSteppingStoneToken(accessToken: String, callback: OnSteppingStoneProvidedCallback) {
        val apiService = provideSteppingStoneAPI()
        try {
            // execute() blocks the calling thread until the response arrives or a timeout expires.
            val response = apiService.getColigoToken("Bearer $accessToken").execute()
            Log.i(
                TAG,
                "getSteppingStoneToken: response code=${response.code()} successful=${response.isSuccessful} message=${response.message()} contentType=${response.headers()["content-type"]}",
            )
            if (!response.isSuccessful) {
                // Reading the error body consumes it; it goes into both the log and the exception
                // message.
                val errorBody = response.errorBody()?.string().orEmpty()
                Log.w(TAG, "getSteppingStoneToken: failed code=${response.code()} errorBody=${errorBody.ifBlank { "<empty>" }}")
                callback.onSteppingStoneTokenError(
                    IllegalStateException(
                        "getSteppingStoneToken failed: code=${response.code()}, body=${errorBody.ifBlank { "<empty>" }}",
                    ),
                )
                return
            }

            val body = response.body() ?: run {
                Log.w(TAG, "getSteppingStoneToken: successful response but body is null")
                callback.onSteppingStoneTokenError(
                    IllegalStateException("getSteppingStoneToken: response.body() null"),
                )
                return
            }

            // Same field copy as ColigoTokenEntityDataMapper.transform, done inline.
            val token = ColigoToken().apply {
                token = body.accessToken
                tokenType = body.tokenType
                expirationInterval = body.expiresIn
            }
            Log.i(
                TAG,
                "getSteppingStoneToken: token received type=${token.tokenType} expiresIn=${token.expirationInterval} ${redactedToken(token.token)}",
            )
            callback.onSteppingStoneTokenProvided(token)
        } catch (t: IOException) {
            Log.e(TAG, "getSteppingStoneToken: network error", t)
            callback.onSteppingStoneTokenError(t)
        } catch (t: Exception) {
            Log.e(TAG, "getSteppingStoneToken: unexpected error", t)
            callback.onSteppingStoneTokenError(t)
        }
    }

    /**
     * Unlike the Grid manager's version, a null or blank token shows token=<empty>.
     */
    private fun redactedToken(token: String?): String {
        if (token.isNullOrBlank()) return "token=<empty>"
        return "token=${token.take(12)}...${token.takeLast(6)} length=${token.length}"
    }
}
