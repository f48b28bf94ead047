/*
 * Wraps each OkHttp request in a loop that calls chain.proceed again after a failure, sleeping
 * between attempts on the calling thread. Whether a request can be retried is decided once per
 * call from the URL path and the signed-in flag read from preferences. The attempt limit is fixed
 * at construction from the environment's useRetry setting. A response ends the loop unless it is a
 * non-401 failure on an eligible request, and a discarded response is closed before the next
 * attempt.
 */
package com.galvevik.vera.swyx.restservice

import android.content.Context
import android.util.Log

import com.galvevik.vera.swyx.repository.login.RestServiceEnvironment
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries failed requests (IOException or unsuccessful HTTP status other than 401) to the
 * login, connector and sipregistertoken endpoints while signed in, with exponential backoff,
 * up to 3 attempts when retries are enabled.
 */
class RetryInterceptor(private val context: Context,
                       private val restServiceEnvironment: RestServiceEnvironment
) :
    Interceptor {

    private val tag = RetryInterceptor::class.simpleName

    // Defines the maximum number of attempts.
    private val MAX_RETRIES = if (restServiceEnvironment.useRetry) 3 else 1

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The path is already lowercased, and a match anywhere in it counts, so
        // /api/Login/tenantinfo qualifies.
        val path = request.url.encodedPath.lowercase()


        val isAuthEndpoint = (path?.contains("login", true) == true
                || path?.contains("connector", true) == true
                || path?.contains("sipregistertoken", true) == true)

        // Preferences are read once per intercepted request, so a sign-in change during the loop
        // does not change whether the request can be retried.
        var prefs = PreferencesManagerImpl(context);


        val isSignedIn = prefs.isSignedIn
        var lastException: IOException? = null

        // With useRetry true, attempts 0, 1 and 2 run. A failure at attempt 0 sleeps 1000 ms and
        // one at attempt 1 sleeps 2000 ms, then attempt 2 returns its response or throws. With
        // useRetry false the limit is 1, so the first response is returned and the first exception
        // is rethrown.
        for (attempt in 0 until MAX_RETRIES) {
            try {
                // callの実行
                val response = chain.proceed(request)

                // サーバーがレスポンスを返した場合
                if (response.isSuccessful || response.code == HttpURLConnection.HTTP_UNAUTHORIZED || (!isSignedIn || !isAuthEndpoint || attempt >= MAX_RETRIES - 1)) {
                    return response // 成功、401、リトライ対象外またはリトライ上限到達時は、そのまま結果を返す
                }

                // 50x などリトライ対象のエラーコードの場合、ログを出力してループを続ける
                Log.w(tag, "Attempt ${attempt + 1}: HTTP ${response.code} for ${request.url}. Retrying...")
                response.close() // レスポンスコネクションを閉じる

            } catch (e: IOException) {
                lastException = e
                // ネットワークエラーの場合、ログを出力してループを続ける
                Log.e(tag, "Attempt ${attempt + 1}: ${e.javaClass.simpleName} occurred for ${request.url}. Retrying...")
                if (!isSignedIn || !isAuthEndpoint || attempt >= MAX_RETRIES - 1) {
                    Log.e(tag, "Failed to connect to ${request.url} after ${attempt + 1} retries. Because of " + e.message)
                    throw e // リトライを諦めて例外を再スロー
                }
            }

            // 最後の試行でない場合のみ、次の試行までの遅延を実行する
            if (attempt < MAX_RETRIES - 1) {
                // Reached only after a failed attempt that is not the last one.
                performDelay(attempt)
            }
        }

        // すべてのリトライが失敗した場合、最後に発生した例外をスロー
        throw lastException ?: IOException("Failed to connect after $MAX_RETRIES retries.")
    }

    /** Exponential Backoff Delay Handling */
    private fun performDelay(currentAttempt: Int) {
        // 遅延時間は、現在の試行回数を使って指数関数的に増加させる
        val backoffTime = if (currentAttempt > 5) 5 else currentAttempt
        // 1秒の基本遅延
        val delayMillis = TimeUnit.SECONDS.toMillis(1) shl backoffTime

        try {
            // The wait is 1000 ms shifted left by the attempt number, capped at 5, so it never
            // exceeds 32000 ms. It blocks the OkHttp thread running this chain.
            Thread.sleep(delayMillis)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers can see it, and the loop then goes on to the
            // next attempt without waiting.
            Thread.currentThread().interrupt()
        }
    }
}
