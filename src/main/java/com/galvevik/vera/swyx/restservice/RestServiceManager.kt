package com.galvevik.vera.swyx.restservice

import android.content.Context
import com.galvevik.vera.swyx.repository.login.RestServiceEnvironment
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit service for one server environment: base URL from the environment's client
 * URI, its proxy, and the package's interceptors. Certificates and host names are always checked.
 */
object RestServiceManager {

    fun provideRestServiceAPI(context: Context, restServiceEnvironment: RestServiceEnvironment): RestApi {
        val clientBuilder = OkHttpClient.Builder()
            .proxy(restServiceEnvironment.getProxy())
            .addInterceptor(CrashlyticsInterceptor())
            .addInterceptor(UnauthorizedInterceptor(context))
            .addInterceptor(RetryInterceptor(context, restServiceEnvironment))
            .addInterceptor(HttpSuccessInterceptor(context, restServiceEnvironment))

        return Retrofit.Builder()
            .baseUrl(restServiceEnvironment.getClientUri())
            .client(clientBuilder.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RestApi::class.java)
    }
}
