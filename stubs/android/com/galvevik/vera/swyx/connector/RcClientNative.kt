// Stand-in for the native Remote Connector client library "rcclient" (librcclient.so), which
// CloudConnectorImpl loaded with System.loadLibrary and called through createTLSNative and
// stopTLSNative. The library can't be had. This stand-in opens the client certificate container
// with its pass code and returns the certificate's thumbprint (SHA-1 of the certificate, upper-case
// hex), then reports the tunnel up (onTLSStatusChanged(1)) from its own thread as the library does;
// a container that does not open is reported down (0). No tunnel traffic is carried: with the
// tunnel "up", the app talks to localhost:9100, so a stand-in UC server must listen there.
package com.galvevik.vera.swyx.connector

import android.util.Log
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate

internal object RcClientNative {

    private const val TAG = "RcClientNative"

    /** Delay before the status report, as the library reports from its own thread after connecting. */
    private const val STATUS_REPORT_DELAY_MS = 100L

    /** The connector whose tunnel is up, as handed in by createTLSNative. */
    @Volatile
    private var running: Any? = null

    fun loadLibrary(name: String) {
        Log.d(TAG, "stand-in for native library $name")
    }

    fun createTLSNative(
        connector: Any,
        onTLSStatusChanged: (Int) -> Unit,
        server: String?,
        ports: IntArray,
        tenantDomain: String?,
        certContainer: ByteArray,
        certPassCode: String,
        proxyServer: String
    ): String {
        Log.d(TAG, "createTLS server=$server ports=${ports.joinToString()} tenantDomain=$tenantDomain proxy=$proxyServer")
        val thumbprint = try {
            val keyStore = KeyStore.getInstance("PKCS12")
            keyStore.load(ByteArrayInputStream(certContainer), certPassCode.toCharArray())
            val certificate = keyStore.aliases().toList()
                .firstNotNullOfOrNull { keyStore.getCertificate(it) as? X509Certificate }
            certificate?.let { thumbprintOf(it) } ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "client certificate container does not open", e)
            ""
        }
        running = connector
        val status = if (thumbprint.isNotEmpty() && ports.isNotEmpty()) 1 else 0
        Thread {
            Thread.sleep(STATUS_REPORT_DELAY_MS)
            if (running === connector) onTLSStatusChanged(status)
        }.start()
        return thumbprint
    }

    fun stopTLSNative(connector: Any) {
        if (running === connector) running = null
    }

    private fun thumbprintOf(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-1").digest(certificate.encoded)
            .joinToString("") { "%02X".format(it) }
}
