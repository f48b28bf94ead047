/*
 * Turns most failures of an OkHttp call into a returned Response instead of an exception. A
 * non-2xx response is classified by HttpErrorHandler.handleHttpCode, and the type of exception it
 * throws picks the branch. Most branches only log and return the original response. A 400 triggers
 * a token refresh and one retry, and a 404 or 500 on an acquiretoken URL is thrown. Transport
 * failures become synthetic responses with status 500, or 401 for certificate path errors, while
 * some are rethrown.
 */
package com.galvevik.vera.swyx.restservice

import android.content.Context
import android.util.Log
import com.galvevik.vera.swyx.exception.AuthException
import com.galvevik.vera.swyx.exception.BadMethodException
import com.galvevik.vera.swyx.exception.BadRequestException
import com.galvevik.vera.swyx.exception.DeviceLimitReachedException
import com.galvevik.vera.swyx.exception.ForbiddenException
import com.galvevik.vera.swyx.exception.UnsupportedHttpCodeException
import com.galvevik.vera.swyx.repository.login.RestServiceEnvironment
import com.galvevik.vera.swyx.repository.login.SessionManager
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor

class HttpSuccessInterceptor(val context: Context, private val restServiceEnvironment: RestServiceEnvironment) :
    Interceptor {

    private val tag = HttpSuccessInterceptor::class.java.simpleName
    private var errorHandler: HttpErrorHandler

    var logging = HttpLoggingInterceptor()

    init {
        errorHandler = HttpErrorHandler()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Reset on every call, so any level set on this field from outside is overridden once a
        // request passes through.
        logging.level = HttpLoggingInterceptor.Level.NONE

        try {
            val response = chain.proceed(request)

            // isSuccessful means a code from 200 to 299; for anything else handleHttpCode always
            // throws, so the catch clauses below act as a switch on the status code.
            if (!response.isSuccessful) {
                try {
                    errorHandler.handleHttpCode(response.code, null)
                } catch (e: AuthException) {
                    // Stays silent for URLs containing acquiretoken or refreshtoken; either way
                    // the 401 response itself is returned below.
                    if(!request.url.toString().contains("acquiretoken")) {
                        if(!request.url.toString().contains("refreshtoken")) {
                            Log.e(tag, "AuthException: $e message: ${e.message}")
                        }
                    }
                } catch (e: BadRequestException) {
                    Log.e(tag, "BadRequestException: $e message: ${e.message}")

                    Log.w(tag, "We'll try token refresh.")

                    // runBlocking holds this OkHttp thread until the refresh finishes; it yields
                    // null when no access token is stored, which leaves the original 400 response
                    // to be returned.
                    val refreshResponse = runBlocking {
                        val accessToken = SessionManager(context).getAccessToken() ?: return@runBlocking null
                        val restService = RestServiceManager.provideRestServiceAPI(context, restServiceEnvironment)
                        val restApiImpl = RestApiImpl(restService, SessionManager(context))
                        restApiImpl.refreshAccessToken(accessToken)
                    }

                    if (refreshResponse?.body() != null) {
                        // The new token is stored before the retry, so it is kept even if the
                        // retried request fails.
                        SessionManager(context).setAccessToken(refreshResponse.body()!!)

                        val newRequest = request.newBuilder()
                            .header("Authorization", "Bearer ${refreshResponse.body()!!.accessToken}")
                            .build()

                        // Closing the 400 response releases its body before the chain runs again.
                        // The retried response is returned without these status checks, but a
                        // transport failure on it still reaches the outer catch clauses.
                        response.close()
                        return chain.proceed(newRequest)
                    }

                } catch (e: BadMethodException) {
                    Log.e(tag, "BadMethodException: $e message: ${e.message}")
                } catch (e: DeviceLimitReachedException) {
                    // Both 404 and 500 arrive here; only an acquiretoken URL turns them into a
                    // thrown DeviceLimitReachedException, so a 500 from any other URL is returned
                    // unchanged.
                    if(request.url.toString().contains("acquiretoken")) {
                        Log.e(tag, "DeviceLimitReachedException: $e message: ${e.message}")
                        throw DeviceLimitReachedException()
                    }
                } catch (e: ForbiddenException) {
                    if(!request.url.toString().contains("acquiretoken")) {
                        if(!request.url.toString().contains("refreshtoken")) {
                            Log.e(tag, "ForbiddenException: $e message: ${e.message}")
                        }
                    }
                } catch (e: UnsupportedHttpCodeException) {
                    Log.e(tag, "UnsupportedHttpCodeException: $e message: ${e.message}")
                } catch (e: Exception) {
                    Log.e(tag, "Exception: $e message: ${e.message}")
                }
            }
            return response
        } catch (e: ConnectException) {
            // ConnectException is a SocketException, so this clause has to stay ahead of the
            // SocketException one; the failure becomes a synthetic 500 with a fixed body.
            Log.e(tag, "ConnectException: $e message: ${e.message}")
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(HttpURLConnection.HTTP_INTERNAL_ERROR)
                .message("Unknown error")
                .body("Failed to connect to localhost/127.0.0.1:9100".toResponseBody())
                .build()
        } catch (e: UnknownHostException) {
            // Token endpoints get the UnknownHostException rethrown; other URLs get a synthetic
            // 500 whose body carries the exception message.
            if(!request.url.toString().contains("acquiretoken")) {
                if(!request.url.toString().contains("refreshtoken")) {
                    Log.e(tag, "UnknownHostException: $e message: ${e.message}")
                    return Response.Builder()
                        .request(request)
                        .protocol(Protocol.HTTP_1_1)
                        .code(HttpURLConnection.HTTP_INTERNAL_ERROR)
                        .message("UnknownHostException")
                        .body((e.message ?: "UnknownHostException").toResponseBody())
                        .build()
                } else {
                    throw e
                }
            } else {
                throw e
            }
        } catch (e: SocketTimeoutException) {
            Log.e(tag, "SocketTimeoutException: $e message: ${e.message}")
            // The body is the exception message, or the class name when the message is null.
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(HttpURLConnection.HTTP_INTERNAL_ERROR)
                .message("SocketTimeoutException")
                .body((e.message ?: "SocketTimeoutException").toResponseBody())
                .build()
        } catch (e: SocketException) {
            Log.e(tag, "SocketException: $e message: ${e.message}")
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(HttpURLConnection.HTTP_INTERNAL_ERROR)
                .message("SocketException")
                .body((e.message ?: "SocketException").toResponseBody())
                .build()
        } catch(handshake: SSLHandshakeException) {
            // Walks the cause chain outward from the handshake exception; if no
            // CertPathValidatorException appears, the original SSLHandshakeException is rethrown.
            val e = generateSequence<Throwable>(handshake) { it.cause }
                .filterIsInstance<CertPathValidatorException>().firstOrNull() ?: throw handshake
            Log.e(tag, "CertPathValidatorException: $e message: ${e.message}")
            // A certificate path failure is returned as status 401 rather than the 500 used for
            // other transport errors.
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(HttpURLConnection.HTTP_UNAUTHORIZED)
                .message("CertPathValidatorException error")
                .body((e.message ?: "CertPathValidatorException error").toResponseBody())
                .build()
        }

    }
}
