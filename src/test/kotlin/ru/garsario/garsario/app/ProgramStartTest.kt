/*
 * Starts the whole app against a scripted HTTPS server and checks that logging in leads to the
 * server's chat list. The test sets an unconfined main dispatcher and clears the app's home
 * folder. It makes a certificate and trust store, starts MockWebServer on loopback, and opens a
 * CONNECT tunnel to it before the graph starts, so every request the client makes reaches the
 * scripted dispatcher. It then waits on RootViewModel's auth status and on the chats state, with a
 * 20 second limit for each.
 */
package ru.garsario.garsario.app

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.di.DaggerAppGraph
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.ui.AuthViewModel
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel

/**
 * The program as Main.kt starts it (its own graph and background services) against a server on
 * loopback. The client only calls https URLs on its placeholder hosts without a port, so the JVM's
 * own settings point it here: https.proxyHost/https.proxyPort name a tunnel on this machine that
 * hands every CONNECT to the server, and the certificate made here for those hosts is this JVM's
 * trust store. No fixed port and no root are needed; the pom runs this test in a JVM of its own.
 */
class ProgramStartTest {
    /** The placeholder hosts the client calls: the API, the socket and the media hosts. */
    private val hosts = listOf("service.example", "app-backend.example", "app-host.example", "chat.example", "api.example", "media.example")
    /**
     * The key store and trust store are written here and overwritten on every run.
     */
    private val dir = File("target/program-start-tls")
    private val server = MockWebServer()
    /**
     * Port 0 asks the system for a free port; the socket has a backlog of 50 and binds to loopback
     * only.
     */
    private val tunnel = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /**
     * resetMain undoes setMain, and closing the tunnel socket makes the tunnel thread's accept
     * fail so that thread exits.
     */
    @AfterTest fun close() {
        Dispatchers.resetMain()
        tunnel.close()
        server.close()
    }

    @Test
    fun `the started program logs in and shows the server's chats`() = runBlocking<Unit> {
        // Main is set before anything in the graph is created, so view models capture
        // UnconfinedMain.
        Dispatchers.setMain(UnconfinedMain)
        // Starts from an empty app home, so no saved session can skip the login; XION_HOME must be
        // set.
        File(System.getenv("XION_HOME")).deleteRecursively()
        // The trust store properties must be in place before the client's first TLS connection.
        serveTls()
        server.dispatcher = object : Dispatcher() {
            // Requests are matched on method and path only; anything else gets a 404 with an empty
            // JSON object.
            override fun dispatch(request: RecordedRequest): MockResponse = when ("${request.method} ${request.url.encodedPath}") {
                "POST /api/auth/login" -> json("""{"user":$ME,"accessToken":"a1","refreshToken":"r1"}""")
                "GET /api/users/me" -> json(ME)
                "GET /api/chats" -> json("""[{"id":"c1","type":"direct","title":"Анна","peerId":"u1","unread":1,
                    "lastMessage":{"id":"m1","text":"Привет","senderId":"u1","createdAt":"2026-01-02T10:00:00.000Z"}}]""")
                else -> MockResponse(404, Headers.headersOf("Content-Type", "application/json"), "{}")
            }
        }
        // The client never names this port; the tunnel supplies it.
        server.start(InetAddress.getLoopbackAddress(), 0)
        tunnelTo(server.port)

        val graph = DaggerAppGraph.create()
        // Xion.graph is set before startup runs, so code that reaches the graph through Xion finds
        // this one.
        Xion.graph = graph
        graph.startup().start()
        val root = graph.viewModels().getValue(RootViewModel::class.java).get() as RootViewModel
        // Unauthenticated shows that startup finished with no session, before the login is tried.
        withTimeout(20_000) { root.authStatus.first { it == AuthStatus.Unauthenticated } }

        (graph.viewModels().getValue(AuthViewModel::class.java).get() as AuthViewModel).login("ann", "secret")
        // The login goes to POST /api/auth/login, and Authenticated is awaited after that scripted
        // response.
        withTimeout(20_000) { root.authStatus.first { it == AuthStatus.Authenticated } }
        val chats = graph.viewModels().getValue(ChatsListViewModel::class.java).get() as ChatsListViewModel
        // Waits for a non-empty personal list, since the state may emit before the chats load.
        val shown = withTimeout(20_000) { chats.state.first { it.personal.isNotEmpty() } }.personal
        // Only the direct chat from GET /api/chats is expected, compared by id and title.
        assertEquals(listOf("c1" to "Анна"), shown.map { it.id to it.title })
    }

    /** A certificate for the placeholder hosts, served on loopback and trusted by this JVM. */
    private fun serveTls() {
        dir.mkdirs()
        val store = File(dir, "server.p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // keytool from the running JDK makes a 2048-bit RSA key valid for two days, with the first
        // host as CN and every host as a DNS SAN, so hostname checks pass for each of them.
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=${hosts[0]}", "-ext", "SAN=" + hosts.joinToString(",") { "dns:$it" },
            "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).inheritIO().start().waitFor()
        check(made == 0) { "keytool failed" }
        // keys holds the private key the server presents, while trust holds only its certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("server", keys.getCertificate("server")) }
        val trustFile = File(dir, "trust.p12")
        trustFile.outputStream().use { trust.store(it, PASSWORD.toCharArray()) }
        // These system properties replace the default trust store for every later default SSL
        // context in this JVM.
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        // No trust managers or random source are passed, so the defaults apply to them.
        server.useHttps(SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }.socketFactory)
    }

    /** An HTTP CONNECT proxy on [tunnel]: each connection, after its CONNECT head, is piped to [port]. */
    private fun tunnelTo(port: Int) {
        // https.proxyHost and https.proxyPort are the JDK's standard proxy settings, read by the
        // default ProxySelector.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", tunnel.localPort.toString())
        thread(isDaemon = true) {
            while (true) {
                // accept fails once close shuts the tunnel socket, which ends this loop.
                val client = runCatching { tunnel.accept() }.getOrNull() ?: break
                val input = client.getInputStream()
                var head = 0
                // head keeps the last four bytes read, and the loop stops at the CR LF CR LF that
                // ends the CONNECT request head; a closed stream fails the check.
                while (head != 0x0d0a0d0a) head = (head shl 8) or input.read().also { check(it >= 0) }
                // The target is never inspected and the answer is always 200, after which TLS runs
                // end to end through the pipe to the server.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val target = Socket(InetAddress.getLoopbackAddress(), port)
                // Each direction is copied on its own daemon thread, and when one side ends, the
                // socket it was writing to is closed.
                thread(isDaemon = true) { runCatching { input.copyTo(target.getOutputStream()) }; target.close() }
                thread(isDaemon = true) { runCatching { target.getInputStream().copyTo(client.getOutputStream()) }; client.close() }
            }
        }
    }

    /**
     * Every scripted success is a 200 with a JSON content type.
     */
    private fun json(body: String) = MockResponse(200, Headers.headersOf("Content-Type", "application/json"), body)

    private companion object {
        // Serves as the store password, the key password and the trust-store password.
        const val PASSWORD = "changeit"
        // The same user object is returned by both the login response and GET /api/users/me.
        const val ME = """{"id":"me","login":"ann","firstName":"Анна","lastName":"Ли"}"""
    }
}
