// Stand-in servers for the backends that can't be had here (the UC server, its sign-in service and the
// stepping-stone token service, the grid platform, the voicemail portal), on a loopback address only (-Dstubs.loopback, 127.0.0.1 by default), over HTTPS with the self-signed
// certificate that the build makes (target/stubs/server.p12; the tests trust it through target/stubs/trust.p12).
// Tests start them in-process; `./build.sh stubs` starts them on their own.
package stubs

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** One service answering on one or more listeners: [dispatch] gets each request with the port it came in on. */
interface StubService {
    fun dispatch(request: RecordedRequest, port: Int): MockResponse
}

object StubServers {
    const val UC_INTERNAL_PORT = 9100
    const val UC_EXTERNAL_PORT = 9101
    const val HTTPS_PORT = 443

    private val loopback: InetAddress = InetAddress.getByName(System.getProperty("stubs.loopback", "127.0.0.1"))
    private val listeners = mutableListOf<MockWebServer>()

    /** Services reached on port 443, by the host name the app calls (the tests' hosts file maps them to the loopback address). */
    val byHost = linkedMapOf<String, StubService>()
    /** Services reached on their own ports. */
    val byPort = linkedMapOf<Int, StubService>()

    private fun sslContext(): SSLContext {
        val file = System.getProperty("stubs.keystore", "target/stubs/server.p12")
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(file).use { keyStore.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** Each stand-in registers its services here. */
    private fun registerAll() {
        byPort[UC_INTERNAL_PORT] = UcServer
        byPort[UC_EXTERNAL_PORT] = UcServer
        byHost[SteppingStone.HOST] = SteppingStone
        byHost[GridServer.MAIN_HOST] = GridServer
        byHost[GridServer.ACCEPTANCE_HOST] = GridServer
        byHost[PortalServer.HOST] = PortalServer
    }

    @Synchronized
    fun start() {
        if (listeners.isNotEmpty()) return
        registerAll()
        val ssl = sslContext()
        val ports = byPort.keys + if (byHost.isEmpty()) emptyList() else listOf(HTTPS_PORT)
        for (port in ports) {
            val server = MockWebServer()
            server.useHttps(ssl.socketFactory, false)
            server.protocols = listOf(Protocol.HTTP_1_1)
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val service = if (port == HTTPS_PORT) byHost[request.getHeader("Host")?.substringBefore(':')] else byPort[port]
                    return service?.dispatch(request, port) ?: MockResponse().setResponseCode(404)
                }
            }
            server.start(loopback, port)
            listeners += server
        }
    }

    @Synchronized
    fun stop() {
        listeners.forEach { it.shutdown() }
        listeners.clear()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Stand-in servers on " + loopback.hostAddress + ": " + listeners.joinToString { it.port.toString() } + " (Ctrl-C stops them)")
        Thread.currentThread().join()
    }
}
