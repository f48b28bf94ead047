/*
 * Runs the socket client against a MockWebServer websocket, with a RosterChannel built the way the
 * app builds its channels. The test scripts the server side by hand. Before each test, connect
 * opens the socket, keeps the server's websocket in peer and queues each frame the client sends in
 * sent. Tests read those frames and answer with reply or event. Join outcomes and channel errors
 * land in channelNews and user_diff events in events, while closed counts the socket's close. The
 * tests cover ref matching, error mapping, push timeouts, event routing and heartbeats.
 */
package com.galvevik.vera.grid.phoenix

import android.app.Application
import android.util.Pair
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.galvevik.vera.grid.base.PushCallback
import com.galvevik.vera.grid.channel.ChannelListener
import com.galvevik.vera.grid.channel.ChannelStackBuilder
import com.galvevik.vera.grid.channel.GridChannel
import com.galvevik.vera.grid.channel.impl.RosterChannel
import com.galvevik.vera.grid.error.GridError
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Phoenix v1 client (Socket, Channel, Push) under the app's own channel code (a roster channel built by
 * ChannelStackBuilder as Grid builds it), against a websocket peer that the test scripts frame by frame.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoenixClientTest {
    private val json = ObjectMapper()
    private val server = MockWebServer()
    /**
     * Completes with the server side of the websocket once the upgrade is done. reply and event
     * send through it.
     */
    private val peer = CompletableFuture<WebSocket>()
    /**
     * Every text frame the client sends, parsed, in the order sent.
     */
    private val sent = LinkedBlockingQueue<JsonNode>()
    private val channelNews = LinkedBlockingQueue<Any>()
    private val events = LinkedBlockingQueue<Envelope>()
    /**
     * Counted down by the socket's onClose hook; a single close releases it.
     */
    private val closed = CountDownLatch(1)
    private val socket = Socket()
    private lateinit var roster: GridChannel

    @Before
    fun connect() {
        // The one queued response upgrades the first request to a websocket. onClosing answers the
        // client's close with a normal close so the handshake can finish.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { peer.complete(webSocket) }
            override fun onMessage(webSocket: WebSocket, text: String) { sent.add(json.readTree(text)) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        val opened = CountDownLatch(1)
        // MockWebServer hands out an http URL, and replaceFirst turns its scheme into ws.
        socket.setEndpointUri(server.url("/socket/websocket").toString().replaceFirst("http", "ws"))
        socket.onOpen { opened.countDown() }
        socket.onClose { closed.countDown() }
        socket.connect()
        // Waits for the client's open hook and then for the server side, so both ends are ready
        // before the channel is built.
        assertTrue(opened.await(5, SECONDS))
        peer.get(5, SECONDS)
        // The builder gets this test's socket and registers the user_diff callback and the
        // listener. last is the roster channel it built.
        roster = ChannelStackBuilder().socketProvider { socket }.channel(RosterChannel::class.java)
            .addMessageCallback(RosterChannel::class.java, Pair("user_diff", IMessageCallback { events.add(it) }))
            .addChannelListener(RosterChannel::class.java, object : ChannelListener {
                override fun onJoin(envelope: Envelope) { channelNews.add(envelope) }
                override fun onError(error: GridError) { channelNews.add(error) }
            }).build().last
    }

    @After
    fun close() {
        // Disconnects the client before the server is shut down.
        socket.disconnect()
        server.shutdown()
    }

    /**
     * Answers a client frame with a phx_reply on the same topic. The default ref is the frame's
     * ref as JSON text, quotes kept. Passing another ref sends a reply that matches no push.
     */
    private fun reply(to: JsonNode, status: String, response: String = "{}", ref: String = to["ref"].toString()) = peer.get().send(
        """{"topic":${to["topic"]},"event":"phx_reply","ref":$ref,"payload":{"status":"$status","response":$response}}""")

    /**
     * A server event carries a null ref, so it matches no pending push.
     */
    private fun event(topic: String, event: String, payload: String) =
        peer.get().send("""{"topic":"$topic","event":"$event","ref":null,"payload":$payload}""")

    /**
     * Joins the roster channel, checks the join frame's topic, event and version, and answers with
     * the given status and response. It returns what the listener reported: the join Envelope on
     * ok, a GridError on error, or null when nothing arrives in 5 s.
     */
    private fun join(status: String = "ok", response: String = "{}"): Any? {
        roster.join()
        val join = sent.poll(5, SECONDS)!!
        assertEquals("Summa.Contact.Api.Roster.Coligo", join["topic"].asText())
        assertEquals("phx_join", join["event"].asText())
        assertEquals("2.3", join["payload"]["version"].asText())
        reply(join, status, response)
        return channelNews.poll(5, SECONDS)
    }

    /** Pushes through the roster channel; the outcome ("ok" or the GridError) goes to [into] under [name]. */
    private fun push(event: String, name: String, into: LinkedBlockingQueue<Pair<String, Any>>) =
        roster.push(event, json.createObjectNode().put("group_id", name), object : PushCallback {
            override fun onSuccess() { into.add(Pair(name, "ok")) }
            override fun onError(error: GridError) { into.add(Pair(name, error)) }
        })

    @Test
    fun joinRepliedOkJoinsAndEachPushGetsTheReplyWithItsRef() {
        assertTrue(join() is Envelope)
        val results = LinkedBlockingQueue<Pair<String, Any>>()
        push("member_add", "a", results)
        push("member_remove", "b", results)
        val a = sent.poll(5, SECONDS)!!
        val b = sent.poll(5, SECONDS)!!
        assertEquals("member_add", a["event"].asText())
        assertEquals("a", a["payload"]["group_id"].asText())
        // Replies come back in the other order; a stray ref matches nothing.
        reply(a, "error", ref = "\"999\"")
        // The error response's code and description become the GridError's code and message.
        reply(b, "error", """{"code":"YFZ01006","description":"Token expired"}""")
        reply(a, "ok")
        // Results are keyed by push name because they arrive in reply order, b before a.
        val outcome = (1..2).associate { results.poll(5, SECONDS)!!.let { it.first to it.second } }
        assertEquals("ok", outcome["a"])
        val error = outcome["b"] as GridError
        assertEquals("YFZ01006", error.errorCode)
        assertEquals("Token expired", error.errorMessage)
        // The reply with ref 999 produced no third result.
        assertNull(results.poll(300, MILLISECONDS))
    }

    @Test
    fun refusedJoinReachesTheErrorHookAndTheChannelRefusesPushes() {
        // A refused join reaches onError as a GridError carrying the server's code and
        // description.
        val error = join("error", """{"code":"YFZ01007","description":"Invalid token"}""") as GridError
        assertEquals("YFZ01007", error.errorCode)
        assertEquals("Invalid token", error.errorMessage)
        val results = LinkedBlockingQueue<Pair<String, Any>>()
        push("member_add", "a", results)
        // A push on a channel whose join was refused fails with a GridError of code 11100.
        assertEquals("11100", (results.poll(5, SECONDS)!!.second as GridError).errorCode)
    }

    @Test
    fun pushWithoutReplyTimesOutIntoTheErrorHook() {
        join()
        val results = LinkedBlockingQueue<Pair<String, Any>>()
        push("member_add", "a", results)
        sent.poll(5, SECONDS)!!
        // Waits PUSH_TIMEOUT_MS plus a 5 s margin. The unanswered push fails with the message
        // timeout.
        val error = results.poll(Socket.PUSH_TIMEOUT_MS + 5000, MILLISECONDS)!!.second as GridError
        assertEquals("timeout", error.errorMessage)
    }

    @Test
    fun serverEventsReachTheJoinedChannelsCallbacksOfTheirEventAndTopic() {
        // Sent before the join, so it must not reach the callback.
        event("Summa.Contact.Api.Roster.Coligo", "user_diff", """{"before":"join"}""")
        join()
        // Same event on another topic, then another event on the roster topic; neither matches the
        // registered callback.
        event("Summa.Contact.Api.Phonebook", "user_diff", """{"other":"topic"}""")
        event("Summa.Contact.Api.Roster.Coligo", "group_diff", """{"other":"event"}""")
        event("Summa.Contact.Api.Roster.Coligo", "user_diff", """{"updated":[{"path":["u1","presence_code"],"value":"busy"}]}""")
        val got = events.poll(5, SECONDS)!!
        assertEquals("busy", got.payload["updated"][0]["value"].asText())
        assertEquals("user_diff", got.event)
        // Only the last of the four events reached the callback.
        assertTrue(events.isEmpty())
    }

    @Test
    fun serverCloseMarksTheConnectionDown() {
        join()
        // The server closes with code 1000, which must fire the client's onClose hook.
        peer.get().close(1000, "bye")
        assertTrue(closed.await(5, SECONDS))
        assertFalse(socket.isConnected)
        val results = LinkedBlockingQueue<Pair<String, Any>>()
        push("member_add", "a", results)
        // After the close, a push fails with the same 11100 code as on a refused join.
        assertEquals("11100", (results.poll(5, SECONDS)!!.second as GridError).errorCode)
    }

    @Test
    fun answeredHeartbeatKeepsTheConnectionAndAnUnansweredOneClosesIt() {
        val marker = CountDownLatch(1)
        // The marker event is sent after the heartbeat reply, so seeing it shows the reply was
        // processed before the next beat.
        socket.onMessage { if (it.event == "marker") marker.countDown() }
        // With no beat pending, heartBeat sends a frame on the phoenix topic and returns non-null.
        assertNotNull(socket.heartBeat())
        val beat = sent.poll(5, SECONDS)!!
        assertEquals("phoenix", beat["topic"].asText())
        assertEquals("heartbeat", beat["event"].asText())
        reply(beat, "ok")
        event("phoenix", "marker", "{}")
        assertTrue(marker.await(5, SECONDS))
        // The first beat was answered, so a second one goes out.
        assertNotNull(socket.heartBeat())
        sent.poll(5, SECONDS)!!
        // The second beat is still unanswered, so this call returns null and the connection
        // closes.
        assertNull(socket.heartBeat())
        assertTrue(closed.await(5, SECONDS))
        assertFalse(socket.isConnected)
    }
}
