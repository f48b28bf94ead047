package com.galvevik.vera.swyx.restservice

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.galvevik.vera.swyx.repository.login.RestServiceEnvironment
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit service for one server environment: base URL from the environment's client
 * URI, its proxy, and the package's interceptors. Certificates are checked as usual unless the
 * environment asks to ignore them.
 */
object RestServiceManager {

    private const val TAG = "RestServiceManager"

    fun provideRestServiceAPI(context: Context, restServiceEnvironment: RestServiceEnvironment): RestApi {
        val clientBuilder = OkHttpClient.Builder()
            .proxy(restServiceEnvironment.getProxy())
            .addInterceptor(CrashlyticsInterceptor())
            .addInterceptor(UnauthorizedInterceptor(context))
            .addInterceptor(RetryInterceptor(context, restServiceEnvironment))
            .addInterceptor(HttpSuccessInterceptor(context, restServiceEnvironment))

        if (restServiceEnvironment.ignoreSslCerts) {
            Log.w(TAG, "Certificate checks are off for ${restServiceEnvironment.getClientUri()}")
            val trustAll = TrustAllManager()
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustAll), SecureRandom())
            clientBuilder.sslSocketFactory(sslContext.socketFactory, trustAll)
            clientBuilder.hostnameVerifier { _, _ -> true }
        }

        return Retrofit.Builder()
            .baseUrl(restServiceEnvironment.getClientUri())
            .client(clientBuilder.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RestApi::class.java)
    }

    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    private class TrustAllManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
