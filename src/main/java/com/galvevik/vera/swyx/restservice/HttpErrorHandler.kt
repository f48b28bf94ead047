/*
 * Translates failed HTTP calls into the app's own exception types. handleHttpCode turns a status
 * code into a thrown exception, while handleException maps a caught low-level exception to one it
 * returns for the caller to throw. The only field is the log tag, so one instance can serve any
 * number of requests.
 */
package com.galvevik.vera.swyx.restservice

import android.util.Log
import com.galvevik.vera.swyx.entity.model.ErrorResponse
import com.galvevik.vera.swyx.exception.AuthException
import com.galvevik.vera.swyx.exception.BadMethodException
import com.galvevik.vera.swyx.exception.BadRequestException
import com.galvevik.vera.swyx.exception.BadServerNamePortException
import com.galvevik.vera.swyx.exception.CloudConnectException
import com.galvevik.vera.swyx.exception.DeviceLimitReachedException
import com.galvevik.vera.swyx.exception.DomainException
import com.galvevik.vera.swyx.exception.ForbiddenException
import com.galvevik.vera.swyx.exception.NoNetworkConnectionException
import com.galvevik.vera.swyx.exception.ParsingException
import com.galvevik.vera.swyx.exception.ResourceNotModifiedException
import com.galvevik.vera.swyx.exception.SwyxIOException
import com.galvevik.vera.swyx.exception.TimeoutException
import com.galvevik.vera.swyx.exception.UnsupportedHttpCodeException
import com.fasterxml.jackson.core.JsonParseException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException

class HttpErrorHandler {

    private val TAG = HttpErrorHandler::class.java.simpleName

    /**
     * Every branch throws, so this never returns normally, even for a success code: 200 falls to
     * the else branch and becomes UnsupportedHttpCodeException. Only the 401 and unsupported-code
     * exceptions carry errorResponse.
     */
    fun handleHttpCode(httpCode: Int, errorResponse: ErrorResponse?) {
        Log.e(TAG, "handleHttpCode($httpCode, ${errorResponse?.toString() ?: "null"})")
        when (httpCode) {
            HttpURLConnection.HTTP_NOT_MODIFIED -> {
                Log.d(TAG, "HTTP_NOT_MODIFIED")
                throw ResourceNotModifiedException()
            }
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                Log.d(TAG, "HTTP_BAD_REQUEST")
                throw BadRequestException()
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                Log.d(TAG, "HTTP_UNAUTHORIZED")
                throw AuthException(errorResponse)
            }
            HttpURLConnection.HTTP_FORBIDDEN -> throw ForbiddenException()
            HttpURLConnection.HTTP_BAD_METHOD -> {
                Log.d(TAG, "HTTP_BAD_METHOD")
                throw BadMethodException()
            }
            // Both 500 and 404 are raised as DeviceLimitReachedException; HttpSuccessInterceptor
            // uses the request URL to decide whether to act on it.
            HttpURLConnection.HTTP_INTERNAL_ERROR,
            HttpURLConnection.HTTP_NOT_FOUND -> {
                Log.d(TAG, "HTTP_NOT_FOUND or HttpURLConnection.HTTP_SERVER_ERROR")
                throw DeviceLimitReachedException()
            }
            else -> throw UnsupportedHttpCodeException(httpCode, errorResponse)
        }
    }

    /**
     * Branches are tried top to bottom, so subtypes must come before their supertypes.
     * SSLHandshakeException, UnknownHostException, SocketTimeoutException, ConnectException and
     * Jackson's JsonParseException are all IOExceptions and would otherwise become
     * SwyxIOException.
     */
    fun handleException(e: Exception): Exception {
        Log.e(TAG, "handleException(): " + e)
        return when (e) {
            is SSLHandshakeException -> CertificateException(e)
            is UnknownHostException -> BadServerNamePortException(e)
            is SocketTimeoutException -> TimeoutException(e)
            is NoNetworkConnectionException -> e // Propagate without conversion
            is ConnectException -> {
                // Passes on the cause's message, not the ConnectException's own; with no cause the
                // message stays an empty string.
                var message: String? = ""
                try {
                    if (e.cause != null) {
                        message = e.cause!!.message
                    }
                } catch (npe: NullPointerException) {
                    Log.e(TAG, "no message for ConnectException")
                }

                CloudConnectException(message)
            }
            is JsonParseException -> ParsingException(e)
            is IOException -> SwyxIOException(e)
            is BadRequestException -> DomainException(e)
            else -> {
                var message: String? = ""
                try {
                    message = e.message
                } catch (ex: Exception) {
                    Log.e(TAG, "no message for Unexpected exception")
                }

                // Any exception not matched above is wrapped in a RuntimeException whose text
                // embeds the original message, which reads null when there is none.
                RuntimeException("Unexpected exception: $message")
            }
        }
    }
}
