/*
 * Checks SocketService's buffer of outgoing events against a loopback MockWebServer. The server
 * upgrades to a WebSocket and plays the socket.io server side: it sends the engine open packet,
 * answers namespace connects and queues every event packet. Events emitted before connect are sent
 * on connect, one per name. Events held under an earlier token are discarded.
 */
package ru.garsario.garsario.core.realtime

import io.socket.client.IO
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.garsario.garsario.core.api.MemoryTokens

/**
 * SocketService against a socket.io server on loopback: the server speaks just enough of the
 * protocol (engine open, namespace connect) and records every event the client emits.
 */
class SocketServiceTest {
    private val server = MockWebServer()
    /**
     * Event payloads with the 42 prefix stripped, each a JSON array of name and data.
     */
    private val emitted = LinkedBlockingQueue<String>()
    /**
     * Every accepted WebSocket, so stop can close them.
     */
    private val open = LinkedBlockingQueue<WebSocket>()

    @BeforeTest fun start() {
        server.start(InetAddress.getLoopbackAddress(), 0)
        val socketIo = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                open.add(webSocket)
                // The engine open packet offers no upgrades and sets a 60 s ping interval and
                // timeout, so no ping exchange happens during a test.
                webSocket.send("""0{"sid":"e1","upgrades":[],"pingInterval":60000,"pingTimeout":60000,"maxPayload":1000000}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A packet starting with 40 is a namespace connect and gets a connect reply; 42
                // marks an event.
                if (text.startsWith("40")) webSocket.send("""40{"sid":"n1"}""")
                if (text.startsWith("42")) emitted.add(text.removePrefix("42"))
            }
        }
        // Each enqueued upgrade serves one WebSocket connection, so a test can open at most two.
        repeat(2) { server.enqueue(MockResponse.Builder().webSocketUpgrade(socketIo).build()) }
    }

    @AfterTest fun stop() {
        open.forEach { it.close(1000, null) }
        server.close()
    }

    private fun service(tokens: MemoryTokens) =
        SocketService(OkHttpClient(), tokens) { _, options -> IO.socket(server.url("/").toUri(), options) }

    /**
     * poll returns null after 10 s, so a missing event fails the assertion instead of hanging the
     * test.
     */
    private fun next() = emitted.poll(10, TimeUnit.SECONDS)

    @Test
    fun `events sent before the socket exists go out on connect, the latest one per name`() {
        val tokens = MemoryTokens("a", "r")
        val socket = service(tokens)
        socket.emit("presence:state", buildJsonObject { put("active", true) })
        socket.emit("chat:typing", buildJsonObject { put("chatId", "c1") })
        socket.emit("presence:state", buildJsonObject { put("active", false) })

        socket.connect("a")

        assertEquals("""["chat:typing",{"chatId":"c1"}]""", next())
        // The second presence:state replaced the first, keeps its later value false, and goes out
        // after chat:typing.
        assertEquals("""["presence:state",{"active":false}]""", next())
        socket.disconnect()
    }

    @Test
    fun `events buffered under an earlier session are dropped, not sent through the new one`() {
        val tokens = MemoryTokens("a", "r")
        val socket = service(tokens)
        socket.emit("presence:state", buildJsonObject { put("active", true) })
        // Saving new tokens starts another session, so the presence event buffered under a must
        // not be sent.
        tokens.save("b", "r2")

        socket.connect("b")
        socket.emit("chat:read", buildJsonObject { put("chatId", "c2") })

        // A stale event would arrive first, so seeing the post-connect event first shows it was
        // dropped.
        assertEquals("""["chat:read",{"chatId":"c2"}]""", next())
        socket.disconnect()
    }
}
