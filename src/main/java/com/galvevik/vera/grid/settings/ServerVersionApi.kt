/*
 * Declares the Retrofit endpoint for the backend version and lazily builds one shared client for
 * it. instance() uses double-checked locking on the volatile field, and buildApi configures OkHttp
 * for HTTP/1.1 only, with no connection retry and 15-second connect and read timeouts.
 */
package com.galvevik.vera.grid.settings

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface ServerVersionApi {
    /**
     * The leading slash resolves the path from the host root, ignoring any path in the base URL.
     */
    @GET("/version/")
    fun getGridBackendVersion(): Call<ResponseBody>

    // Single shared instance
    companion object {
        @Volatile private var instance: ServerVersionApi? = null

        fun instance(): ServerVersionApi =
            instance ?: synchronized(this) {
                // The second null check stops two threads that both saw null from building two
                // instances.
                instance ?: buildApi().also { instance = it }
            }

        private fun buildApi(): ServerVersionApi {
            val client = OkHttpClient.Builder()
                .protocols(listOf(Protocol.HTTP_1_1))
                .retryOnConnectionFailure(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            return Retrofit.Builder()
                .baseUrl("https://version-api.example/") // keep with trailing slash
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ServerVersionApi::class.java)
        }
    }
}
