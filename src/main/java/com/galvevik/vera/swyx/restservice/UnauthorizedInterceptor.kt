/*
 * Passes each request through unchanged and, when the response is HTTP 401, posts an
 * UnauthorizedEvent to the default EventBus before returning that same response. This also happens
 * for login requests.
 */
package com.galvevik.vera.swyx.restservice

import android.content.Context

import com.galvevik.vera.swyx.event.UnauthorizedEvent

import java.io.IOException
import java.net.HttpURLConnection

import okhttp3.Interceptor
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class UnauthorizedInterceptor(context: Context) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // The event is posted on the OkHttp thread that ran the request.
        if(response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            EventBus.getDefault().post(UnauthorizedEvent())
        }
        return response
    }

    private fun isAuthenticationRequest(url: String): Boolean {
        return url.contains("acquiretoken", true)
                || url.contains("refreshtoken", true)
                || url.contains("login", true)
    }
}
