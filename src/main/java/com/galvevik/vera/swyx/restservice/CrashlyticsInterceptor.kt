/*
 * Adds Crashlytics breadcrumbs for each HTTP call: method and URL before it, then status, elapsed
 * milliseconds and URL after it. If the call throws, the exception class and message are logged
 * and the same exception is rethrown.
 */
package com.galvevik.vera.swyx.restservice

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

class CrashlyticsInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val crashlytics = FirebaseCrashlytics.getInstance()

        crashlytics.log("NW: --> ${request.method} ${request.url}")

        val startNs = System.nanoTime()
        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            crashlytics.log("NW: !!! Failed with ${e::class.java.simpleName}: ${e.message}")
            throw e
        }
        // Measures the rest of the chain with the monotonic nanosecond clock; toMillis truncates,
        // so 1,500,000 ns logs as 1ms.
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        crashlytics.log("NW: <-- ${response.code} ${tookMs}ms ${request.url}")

        // Attach the last HTTP status to crash reports
        crashlytics.setCustomKey("last_http_status", response.code)

        return response
    }
}
