// Stands in for the "grid" platform that the app's com.galvevik.vera.grid client talks to: a Phoenix channels v1
// websocket at wss://main.server.example/socket/websocket (and acceptance.server.example), JSON frames
// {"topic","event","payload","ref"[,"join_ref"]}, answering every topic the app joins from one in-memory state
// (GridState, seeded from stubs/data/grid.json and people.json), plus the HTTP links it hands out itself:
// POST /drive/upload/<token> and /avatar/upload/<token> (multipart fields "file" / "avatar"),
// GET /drive/download/<token> and /avatar/<file name>.
// Login: the Authenticate join checks the socket's query parameters: token=grid-<chatUserId>-<anything> (the stepping
// stone's grid tokens) or username (email or user name) + password from people.json; failures answer the join with
// {"code":"YFZ01007"} (token) or {"code":"YFZ01005"} (username/password).
// Test hooks (plain members below): reset, dropAll, sendChatMessage, setPresence, placeCall, answerCall, endCall,
// voicemailEvent, received, subscriptions, connectedUsers, issueToken.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.IOException
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object GridServer : StubService {
    const val MAIN_HOST = "main.server.example"
    const val ACCEPTANCE_HOST = "acceptance.server.example"

    const val AUTH = "Summa.IAM.Api.Authenticate"
    const val SETTINGS = "Summa.User.Api.Settings"
    const val PRESENCE = "Summa.User.Api.Presence"
    const val ROSTER = "Summa.Contact.Api.Roster.Coligo"
    const val PHONEBOOK = "Summa.Contact.Api.Phonebook"
    const val PROFILE = "Summa.Contact.Api.Roster.Profile"
    const val AVATAR = "Summa.User.Api.Avatar"
    const val NOTIFICATION = "Summa.User.Api.Notification"
    const val CALL_HISTORY = "Summa.Pbx.Api.CallHistory"
    const val MAPPING = "Summa.Switch.Api.Mapping"
    const val ALERTER = "Summa.Switch.Api.Alerter"
    const val REACH = "Summa.Reach.Api"
    const val QUEUE = "Summa.Queue.Api.Manager"
    const val INSTALL = "Summa.Switch.Api.UmcInstallation"
    const val TIMEPLANS = "Summa.Switch.Api.Timeplans"
    const val DIALOX = "Summa.Pbx.Api.Dialox"
    const val DRIVE = "Summa.User.Api.Drive"
    const val EVENT_BUS = "Summa.User.Api.EventBus"
    const val MANAGE = "Summa.Meeting.Api.Manage"
    const val ROOM = "Summa.Meeting.Api.Room"

    /** The API version each topic is joined with. */
    private val versions = mapOf(AUTH to "2.0", SETTINGS to "2.1", PRESENCE to "1.0", ROSTER to "2.3", PHONEBOOK to "3.0",
        PROFILE to "2.0", AVATAR to "3.0", NOTIFICATION to "2.4", CALL_HISTORY to "1.1", MAPPING to "1.0", ALERTER to "1.0",
        REACH to "1.0", QUEUE to "1.1", INSTALL to "1.0", TIMEPLANS to "1.0", DIALOX to "1.0", DRIVE to "2.0",
        EVENT_BUS to "1.0", MANAGE to "4.0", ROOM to "3.1")

    private val lock = Any()
    private val random = SecureRandom()
    private val sockets = CopyOnWriteArrayList<Connection>()
    private val outbox = mutableListOf<Pair<Connection, String>>()

    @Volatile var state: GridState = GridState.load()
        private set

    /** One frame a client sent: the chat user id of its socket (null before login), topic, event and payload. */
    class Received(val user: String?, val topic: String, val event: String, val payload: JsonNode)

    /** Every frame the clients sent since the last reset, oldest first. */
    val received = CopyOnWriteArrayList<Received>()

    /** Resolves a grid token to its chat user id: the tokens the stepping stone issued and has not revoked. */
    var tokenOwner: (String) -> String? = { token -> Tokens.gridChatUserId(token)?.takeIf { it in state.users } }

    private class Fail(val response: Map<String, Any?>) : Exception()

    private fun fail(reason: String): Nothing = throw Fail(mapOf("reason" to reason))

    class Join(val ref: String?, val joinRef: String?, val payload: JsonNode) {
        var started = false
    }

    /** One client websocket, with the query parameters it connected with. */
    class Connection(val host: String, val params: Map<String, String?>) : WebSocketListener() {
        @Volatile var ws: WebSocket? = null
        @Volatile var user: GridState.User? = null
        val joins = ConcurrentHashMap<String, Join>()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            sockets += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) = handle(this, text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= this
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= this
        }
    }

    // ---------------------------------------------------------------- HTTP

    override fun dispatch(request: RecordedRequest, port: Int): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val host = request.getHeader("Host")?.substringBefore(':') ?: MAIN_HOST
        val path = url.encodedPath
        return when {
            path == "/socket/websocket" && "websocket".equals(request.getHeader("Upgrade"), true) ->
                MockResponse().withWebSocketUpgrade(Connection(host, url.queryParameterNames.associateWith { url.queryParameter(it) }))
            request.method == "POST" && path.startsWith("/drive/upload/") -> upload(request, path.substringAfterLast('/'), "file")
            request.method == "POST" && path.startsWith("/avatar/upload/") -> upload(request, path.substringAfterLast('/'), "avatar")
            request.method == "GET" && path.startsWith("/drive/download/") -> synchronized(lock) {
                val file = state.linkTokens[path.substringAfterLast('/')]?.let { state.files[it] }?.takeIf { it.bytes != null }
                    ?: return answer(404, "unknown download link")
                MockResponse().setHeader("Content-Type", file.type)
                    .setHeader("Content-Disposition", "attachment; filename=\"${file.name}\"").setBody(Buffer().write(file.bytes!!))
            }
            request.method == "GET" && path.startsWith("/avatar/") -> synchronized(lock) {
                val name = path.substringAfterLast('/')
                val avatar = state.users.values.firstNotNullOfOrNull { u -> u.avatar?.takeIf { it.first == name } }
                    ?: return answer(404, "unknown avatar")
                MockResponse().setHeader("Content-Type", "image/" + name.substringAfterLast('.')).setBody(Buffer().write(avatar.second))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun answer(status: Int, message: String, body: Map<String, Any?> = mapOf("message" to message)) = MockResponse()
        .setResponseCode(status).setHeader("Content-Type", "application/json").setBody(JSON.writeValueAsString(body))

    private fun upload(request: RecordedRequest, token: String, field: String): MockResponse = synchronized(lock) {
        val target = state.linkTokens.remove(token) ?: return answer(403, "unknown or used upload link")
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return answer(400, "multipart body expected")
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: continue
                if (!disposition.contains("name=\"$field\"")) continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: field
                val type = part.headers["Content-Type"] ?: "application/octet-stream"
                val bytes = part.body.readByteArray()
                if (field == "avatar") {
                    val u = state.users[target.removePrefix("avatar:")]!!
                    u.avatar = "${u.id}-${state.nextId("a")}.${fileName.substringAfterLast('.', "png")}" to bytes
                    avatarChanged(u)
                } else {
                    val file = state.files[target]!!
                    file.name = fileName.replace(Regex("\\s"), "_")
                    file.type = type
                    file.bytes = bytes
                    emit(DRIVE, "file_diff", file.owner, mapOf("added" to listOf(entry(listOf(file.id), fileView(file)))))
                }
                flush()
                return answer(200, "stored", mapOf("id" to target.removePrefix("avatar:")))
            }
        }
        answer(400, "no \"$field\" part")
    }

    // ---------------------------------------------------------------- Phoenix frames

    private fun frame(topic: String, event: String, payload: Any?, ref: String?, joinRef: String?): String {
        val frame = linkedMapOf("topic" to topic, "event" to event, "payload" to payload, "ref" to ref)
        if (joinRef != null) frame["join_ref"] = joinRef
        return JSON.writeValueAsString(frame)
    }

    private fun handle(c: Connection, text: String): Unit = synchronized(lock) {
        val f = runCatching { JSON.readTree(text) }.getOrNull()?.takeIf { it.isObject } ?: return
        val topic = f.str("topic") ?: return
        val event = f.str("event") ?: return
        val p = f["payload"]?.takeIf { it.isObject } ?: JSON.createObjectNode()
        val ref = f.str("ref")
        val joinRef = f.str("join_ref") ?: c.joins[topic]?.joinRef
        if (topic != "phoenix") received += Received(c.user?.id, topic, event, p)
        var status = "ok"
        val response: Any? = try {
            when {
                topic == "phoenix" && event == "heartbeat" -> emptyMap<String, Any>()
                event == "phx_join" -> join(c, topic, p, ref, f.str("join_ref"))
                c.joins[topic] == null -> fail("unmatched topic")
                event == "phx_leave" -> emptyMap<String, Any>().also { c.joins.remove(topic) }
                else -> route(c, c.user!!, topic, event, p)
            }
        } catch (e: Fail) {
            status = "error"
            e.response
        } catch (e: RuntimeException) {
            status = "error"
            mapOf("reason" to (e.message ?: e.toString()))
        }
        c.ws?.send(frame(topic, "phx_reply", mapOf("status" to status, "response" to (response ?: emptyMap<String, Any>())), ref, joinRef))
        if (status == "ok" && event == "phx_join") afterJoin(c, c.user!!, topic)
        flush()
    }

    private fun emitTo(c: Connection, topic: String, event: String, payload: Any?) {
        outbox += c to frame(topic, event, payload, null, c.joins[topic]?.joinRef)
    }

    /** Sends an event to the sockets joined to a topic: those of one user, or of every user when userId is null. */
    private fun emit(topic: String, event: String, userId: String?, payload: Any?) =
        sockets.filter { it.joins.containsKey(topic) && (userId == null || it.user?.id == userId) }.forEach { emitTo(it, topic, event, payload) }

    private fun emitOthers(topic: String, event: String, userId: String, payload: Any?) =
        sockets.filter { it.joins.containsKey(topic) && it.user?.id != userId }.forEach { emitTo(it, topic, event, payload) }

    private fun flush() {
        val frames = outbox.toList()
        outbox.clear()
        frames.forEach { (c, text) -> c.ws?.send(text) }
    }

    private fun entry(path: List<Any>, value: Any?) = mapOf("path" to path.map { it.toString() }, "value" to value)

    private fun updated(vararg entries: Map<String, Any?>) = mapOf("updated" to entries.toList())

    private fun hex() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // ---------------------------------------------------------------- joins

    private fun join(c: Connection, topic: String, p: JsonNode, ref: String?, joinRef: String?): Map<String, Any?> {
        val version = versions[topic] ?: fail("unknown topic")
        if (p.str("version") != version) fail("unsupported version ${p.str("version")} of $topic")
        val s = state
        val response: Map<String, Any?> = if (topic == AUTH) authenticate(c) else {
            val u = c.user ?: fail("unauthorized")
            when (topic) {
                MANAGE -> mapOf("user_id" to u.id)
                ROOM -> mapOf("member_id" to u.id, "meeting_id" to memberRoom(u, p.str("meeting_id")).id)
                ALERTER -> mapOf("timestamp" to System.currentTimeMillis(), "device_list" to u.devices.mapValues { mapOf("type" to it.value) },
                    "call_list" to s.callsView(s.legs.values.filter { it.owner == u.id }))
                REACH -> s.reachView(u)
                INSTALL -> s.installView(u)
                TIMEPLANS -> s.sitesView()
                DIALOX -> mapOf("conversation_id" to conversation(u, p.str("conversation_id")).id)
                else -> emptyMap()
            }
        }
        c.joins[topic] = Join(ref, joinRef, p)
        return response
    }

    private fun authenticate(c: Connection): Map<String, Any?> {
        val p = c.params
        if (p["domain"] != "user") fail("unknown domain ${p["domain"]}")
        val token = p["token"]
        val u = if (token != null) {
            tokenOwner(token)?.let { state.users[it] } ?: throw Fail(mapOf("code" to "YFZ01007", "description" to "Invalid token."))
        } else {
            state.users.values.firstOrNull {
                (it.email.equals(p["username"], true) || it.username.equals(p["username"], true)) && it.password == p["password"]
            }
                ?: throw Fail(mapOf("code" to "YFZ01005", "description" to "Invalid username or password."))
        }
        c.user = u
        return mapOf("user_id" to u.id, "username" to u.email, "displayname" to u.name)
    }

    private fun afterJoin(c: Connection, u: GridState.User, topic: String) {
        val s = state
        when (topic) {
            SETTINGS -> emitTo(c, SETTINGS, "settings_list", settingsList(u))
            ROSTER -> {
                emitTo(c, ROSTER, "roster_full", s.rosterFull(u))
                emitTo(c, ROSTER, "my_presence_list", s.myPresence(u))
            }
            PHONEBOOK -> emitTo(c, PHONEBOOK, "phonebook_full", s.phonebookFull(u))
            CALL_HISTORY -> emitTo(c, CALL_HISTORY, "call_history", mapOf("call_history" to u.calls))
            QUEUE -> emitTo(c, QUEUE, "queue_full", s.queueFull())
            MANAGE -> emitTo(c, MANAGE, "meeting_list", meetingList(u))
            DRIVE -> emitTo(c, DRIVE, "file_list", mapOf("files" to s.files.values.filter { it.owner == u.id && it.bytes != null }
                .associate { it.id to fileView(it) }))
            DIALOX -> {
                val conv = conversation(u, c.joins[DIALOX]!!.payload.str("conversation_id"))
                emitTo(c, DIALOX, "history", historyPage(conv, null))
                emitTo(c, DIALOX, "conversation_meta", s.conversationMeta(conv))
            }
        }
    }

    // ---------------------------------------------------------------- router

    private fun route(c: Connection, u: GridState.User, topic: String, event: String, p: JsonNode): Map<String, Any?> = when (topic) {
        AUTH -> when (event) {
            "logout" -> emptyMap<String, Any?>().also { state.subscriptions.removeIf { it.user == u.id && it.device == c.params["device_id"] } }
            "generate_external_token" -> mapOf("token" to "grid-${u.id}-${hex()}")
            else -> fail("unknown event $event")
        }
        SETTINGS -> if (event == "settings_update") settingsUpdate(u, p) else fail("unknown event $event")
        PRESENCE -> presence(u, event, p)
        ROSTER -> groups(c, u, ROSTER, event, p)
        PHONEBOOK -> phonebook(c, u, event, p)
        PROFILE -> profile(u, event, p)
        AVATAR -> avatar(c, u, event)
        NOTIFICATION -> notification(c, u, event, p)
        CALL_HISTORY -> if (event == "reset_missed_calls_counter") emptyMap<String, Any?>().also { u.missedCalls = 0 }
            else fail("unknown event $event")
        ALERTER -> alerter(u, event, p)
        REACH -> reach(u, event, p)
        QUEUE -> queue(c, u, event, p)
        INSTALL -> install(u, event, p)
        TIMEPLANS -> timeplans(event, p)
        DIALOX -> dialox(c, u, event, p)
        DRIVE -> drive(c, u, event, p)
        MANAGE -> manage(c, u, event, p)
        ROOM -> room(c, u, event, p)
        else -> fail("unknown event $event")
    }

    // ---- settings, presence, profile, avatar, push subscriptions

    private fun settingsList(u: GridState.User): Map<String, Any?> =
        if (u.msubLinks.isEmpty()) u.settings else u.settings + ("msubs_umc" to u.msubLinks)

    private fun settingsUpdate(u: GridState.User, p: JsonNode): Map<String, Any?> {
        val added = mutableListOf<Map<String, Any?>>()
        val changed = mutableListOf<Map<String, Any?>>()
        for ((key, node) in p.fields()) {
            if (!node.isValueNode || node.isNull) fail("invalid value of $key")
            (if (key in u.settings) changed else added) += entry(listOf(key), node.asText())
            u.settings[key] = node.asText()
            if (key == "job_title") emitOthers(ROSTER, "user_diff", u.id, updated(entry(listOf(u.id, key), node.asText())))
        }
        emit(SETTINGS, "settings_diff", u.id, buildMap<String, Any?> {
            if (added.isNotEmpty()) put("added", added)
            if (changed.isNotEmpty()) put("updated", changed)
        })
        return emptyMap()
    }

    private fun presence(u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        when (event) {
            "set_status" -> u.presence = p.str("status") ?: fail("status missing")
            "reset_status" -> u.presence = "online"
            "set_sub_status" -> u.subStatus = p.str("sub_status") ?: ""
            else -> fail("unknown event $event")
        }
        presenceChanged(u)
        return emptyMap()
    }

    private fun presenceChanged(u: GridState.User) {
        u.presenceChange = isoTime(Instant.now())
        val fields = state.myPresence(u)
        emit(ROSTER, "my_presence_diff", u.id, mapOf("updated" to fields.map { (k, v) -> entry(listOf(k), v) }))
        emitOthers(ROSTER, "user_diff", u.id, mapOf("updated" to (fields + ("presence_change" to u.presenceChange))
            .map { (k, v) -> entry(listOf(u.id, k), v) }))
    }

    private fun profile(u: GridState.User, event: String, p: JsonNode): Map<String, Any?> = when (event) {
        "get_profile" -> state.users[p.str("user_id") ?: u.id]
            ?.let { mapOf("user_id" to it.id, "email" to it.profileEmail, "phone" to it.profilePhone) } ?: fail("unknown user")
        "set_profile" -> emptyMap<String, Any?>().also {
            p.str("email")?.let { u.profileEmail = it }
            p.str("phone")?.let { u.profilePhone = it }
        }
        else -> fail("unknown event $event")
    }

    private fun link(c: Connection, path: String, token: String) =
        mapOf("protocol" to "https://", "address" to c.host, "port" to ":443", "path" to path, "token" to token)

    private fun avatar(c: Connection, u: GridState.User, event: String): Map<String, Any?> = when (event) {
        "get_avatar_upload_link" -> hex().let { token ->
            state.linkTokens[token] = "avatar:${u.id}"
            mapOf("link" to link(c, "/avatar/upload/", token))
        }
        "get_avatar_download_link" -> mapOf("link" to link(c, "/avatar/", ""))
        "avatar_delete" -> emptyMap<String, Any?>().also { u.avatar = null; avatarChanged(u) }
        else -> fail("unknown event $event")
    }

    private fun avatarChanged(u: GridState.User) {
        val name = u.avatar?.first ?: ""
        u.settings["avatar"] = name
        emit(SETTINGS, "settings_diff", u.id, updated(entry(listOf("avatar"), name)))
        emitOthers(ROSTER, "user_diff", u.id, updated(entry(listOf(u.id, "avatar"), name)))
    }

    private fun notification(c: Connection, u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        val device = c.params["device_id"]
        val service = p.str("service")
        state.subscriptions.removeIf { it.user == u.id && it.device == device && (service == null || it.service == service) }
        when (event) {
            "subscribe" -> state.subscriptions += GridState.Subscription(u.id, device, service ?: fail("service missing"),
                p.str("token") ?: fail("token missing"), p.str("vendor"))
            "unsubscribe" -> Unit
            else -> fail("unknown event $event")
        }
        return emptyMap()
    }

    // ---- roster and phonebook groups (one shape, two topics)

    private fun groups(c: Connection, u: GridState.User, topic: String, event: String, p: JsonNode): Map<String, Any?> {
        val s = state
        val roster = topic == ROSTER
        val all = if (roster) s.rosterGroups else s.phonebookGroups
        val itemKey = if (roster) "user_id" else "contact_id"
        val listKey = if (roster) "user_ids" else "contact_ids"
        fun own(id: String?) = all[id]?.takeIf { it.owner == u.id && it.type in setOf("private", "favorite", "system_private") }
            ?: fail("no such group of yours: $id")
        fun items() = p[listKey]?.map { it.asText() }?.onEach {
            if (if (roster) it !in s.users else s.contacts[it]?.let { c -> c.owner == null || c.owner == u.id } != true) fail("unknown member $it")
        } ?: fail("$listKey missing")
        fun members(g: GridState.Group, ids: List<String>, add: Boolean) {
            val changed = ids.filter { if (add) g.members.add(it) else g.members.remove(it) }
            if (changed.isEmpty()) return
            emit(topic, "member_diff", u.id,
                if (add) mapOf("added" to changed.map { entry(listOf(g.id + it), mapOf(itemKey to it, "group_id" to g.id)) })
                else mapOf("removed" to changed.map { listOf(g.id + it) }))
        }
        when (event) {
            "fetch_all" -> emitTo(c, topic, if (roster) "roster_full" else "phonebook_full", if (roster) s.rosterFull(u) else s.phonebookFull(u))
            "group_create_private" -> {
                val g = GridState.Group(s.nextId(if (roster) "g" else "pb"), p.str("name") ?: fail("name missing"), "private", u.id, all.size)
                all[g.id] = g
                emit(topic, "group_diff", u.id, mapOf("added" to listOf(entry(listOf(g.id), s.groupView(g)))))
                return mapOf("group_id" to g.id)
            }
            "group_update_private" -> own(p.str("group_id")).let { g ->
                g.name = p.str("name") ?: fail("name missing")
                emit(topic, "group_diff", u.id, updated(entry(listOf(g.id, "name"), g.name)))
            }
            "group_delete_private" -> own(p.str("group_id")).let { g ->
                if (g.type != "private") fail("group ${g.id} can't be deleted")
                all.remove(g.id)
                emit(topic, "group_diff", u.id, mapOf("removed" to listOf(listOf(g.id))))
            }
            "member_add", "member_remove" -> members(own(p.str("group_id")), items(), event == "member_add")
            "member_add_to_favorite_group", "member_remove_from_favorite_group" ->
                members(all.values.first { it.owner == u.id && it.type == "favorite" }, items(), event == "member_add_to_favorite_group")
            "group_order" -> {
                val order = p["order"]?.map { it.asText() } ?: fail("order missing")
                val groups = order.map { id -> s.visibleGroups(all, u.id).firstOrNull { it.id == id } ?: fail("unknown group $id") }
                groups.forEachIndexed { i, g -> g.order = i }
                emit(topic, "group_diff", u.id, mapOf("updated" to groups.map { entry(listOf(it.id, "order"), it.order.toString()) }))
            }
            else -> fail("unknown event $event")
        }
        return emptyMap()
    }

    private fun phonebook(c: Connection, u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        val s = state
        val fields = listOf("first_name", "last_name", "phoneNumber")
        return when (event) {
            "contact_create" -> {
                val group = p.str("group_id")?.let { id ->
                    s.phonebookGroups[id]?.takeIf { it.owner == u.id && it.type != "favorite" } ?: fail("no such group of yours: $id")
                }
                val data = fields.associateWithTo(linkedMapOf()) { p["data"].str(it) ?: "" }
                if (data.values.all { it.isEmpty() }) fail("contact data missing")
                val contact = GridState.Contact(s.nextId("c"), u.id, null, data)
                s.contacts[contact.id] = contact
                val groups = listOfNotNull(s.phonebookGroups["pb-private-${u.id}"], group).distinct()
                groups.forEach { it.members += contact.id }
                emit(PHONEBOOK, "contact_diff", u.id, mapOf("added" to listOf(entry(listOf(contact.id), s.contactView(contact)))))
                emit(PHONEBOOK, "member_diff", u.id, mapOf("added" to groups.map {
                    entry(listOf(it.id + contact.id), mapOf("contact_id" to contact.id, "group_id" to it.id))
                }))
                mapOf("contact_id" to contact.id)
            }
            "contact_update" -> {
                val contact = s.contacts[p.str("contact_id")]?.takeIf { it.owner == u.id } ?: fail("no such contact of yours")
                val changes = fields.mapNotNull { k -> p["data"].str(k)?.takeIf { it != contact.data[k] }?.let { k to it } }
                changes.forEach { (k, v) -> contact.data[k] = v }
                if (changes.isNotEmpty()) emit(PHONEBOOK, "contact_diff", u.id,
                    mapOf("updated" to changes.map { (k, v) -> entry(listOf(contact.id, "data", k), v) }))
                emptyMap()
            }
            else -> groups(c, u, PHONEBOOK, event, p)
        }
    }

    // ---- desk-phone calls (Alerter)

    private fun callDiff(userId: String, joins: List<GridState.Leg>, leaves: List<GridState.Leg>) = emit(ALERTER, "call_diff", userId,
        mapOf("timestamp" to System.currentTimeMillis(), "joins" to state.callsView(joins), "leaves" to state.callsView(leaves)))

    private fun device(u: GridState.User, type: String?) = u.devices.entries.firstOrNull { it.value == type }?.key ?: u.devices.keys.firstOrNull()

    /** A call from [from] (a user, or null for an outside number [fromNumber]) to [destination]; returns the session id. */
    private fun dial(from: GridState.User?, fromNumber: String, destination: String, deviceType: String?): String {
        val s = state
        val target = s.user(destination)
        val session = UUID.randomUUID().toString()
        val caller = s.party(from, fromNumber)
        val callee = s.party(target, target?.extension ?: destination)
        val mine = from?.let { GridState.Leg(UUID.randomUUID().toString(), session, it.id, if (target != null) "delivered" else "established",
            caller, callee, device(it, deviceType)).apply { answered = target == null } }
        val theirs = target?.let { GridState.Leg(UUID.randomUUID().toString(), session, it.id, "offered", caller, callee, device(it, "fixed")) }
        listOfNotNull(mine, theirs).forEach { s.legs[it.channelUuid] = it; callDiff(it.owner, listOf(it), emptyList()) }
        return session
    }

    private fun endSession(sessionId: String) {
        val s = state
        val legs = s.legs.values.filter { it.sessionId == sessionId }
        val now = Instant.now()
        for (leg in legs) {
            s.legs.remove(leg.channelUuid)
            callDiff(leg.owner, emptyList(), listOf(leg))
            val u = s.users[leg.owner]!!
            val out = leg.caller["internal"] == u.extension
            val other = if (out) leg.callee else leg.caller
            val direction = if (out) "outgoing" else if (leg.answered) "incoming" else "missed"
            val otherName = (other["display_name"] as String).takeIf { s.user(other["internal"] as String) != null }
            val record = s.callRecord(u, other["carrier_provided"] as String, otherName,
                direction, Instant.ofEpochSecond(leg.start), if (leg.answered) maxOf(1, now.epochSecond - leg.start) else 0, sessionId)
            u.calls += record
            if (direction == "missed") u.missedCalls++
            emit(CALL_HISTORY, "call_history_diff", u.id, mapOf("added" to listOf(entry(listOf(sessionId), record))))
        }
    }

    private fun alerter(u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        val s = state
        if (event == "makecall") {
            dial(u, u.extension, p.str("from") ?: fail("destination missing"), p.str("to"))
            return emptyMap()
        }
        val leg = s.legs[p.str("channel_uuid")]?.takeIf { it.owner == u.id } ?: fail("unknown call ${p.str("channel_uuid")}")
        val session = s.legs.values.filter { it.sessionId == leg.sessionId }
        val mine = s.legs.values.filter { it.owner == u.id }
        fun changed(legs: List<GridState.Leg>) = legs.groupBy { it.owner }.forEach { (owner, ls) -> callDiff(owner, ls, emptyList()) }
        when (event) {
            "hangup" -> endSession(leg.sessionId)
            "pickup" -> {
                if (leg.state != "offered") fail("call is not ringing")
                p.str("destination")?.let { d -> leg.device = u.devices.keys.firstOrNull { it == d } ?: device(u, d) }
                session.forEach { it.state = "established"; it.answered = true }
                changed(session)
            }
            "hold", "unhold" -> {
                leg.state = if (event == "hold") "held" else "retrieved"
                session.forEach { it.heldBy = if (event == "hold") u.extension else null }
                changed(session)
            }
            "toggle" -> {
                mine.forEach { it.state = if (it === leg) "held" else if (it.state == "held") "retrieved" else it.state }
                changed(mine)
            }
            "conference" -> {
                mine.forEach { it.state = "conference" }
                changed(mine)
            }
            "transfer" -> {
                var destination = p.str("destination") ?: fail("destination missing")
                // An empty destination puts the call through to the party of the user's other call ("connect and leave").
                val second = if (destination.isNotEmpty()) null else mine.firstOrNull { it.sessionId != leg.sessionId } ?: fail("no other call")
                second?.let { destination = (if (it.caller["internal"] == u.extension) it.callee else it.caller)["carrier_provided"] as String }
                second?.let { endSession(it.sessionId) }
                val other = session.firstOrNull { it !== leg }
                endSession(leg.sessionId)
                val from = other?.let { s.users[it.owner] }
                val otherNumber = (if (leg.caller["internal"] == u.extension) leg.callee else leg.caller)["carrier_provided"] as String
                val put = dial(from, otherNumber, destination, "fixed")
                if (second != null) s.legs.values.filter { it.sessionId == put }.forEach { it.state = "established"; it.answered = true; callDiff(it.owner, listOf(it), emptyList()) }
            }
            "call" -> dial(u, u.extension, p.str("destination") ?: fail("destination missing"), u.devices[leg.device])
            "devswitch" -> {
                leg.device = u.devices.entries.firstOrNull { it.value == p.str("devicetype") }?.key ?: fail("no ${p.str("devicetype")} device")
                changed(listOf(leg))
            }
            "record" -> {
                leg.recording = p.str("signal") ?: fail("signal missing")
                changed(listOf(leg))
            }
            else -> fail("unknown event $event")
        }
        return emptyMap()
    }

    // ---- reach statuses, forwarding, caller id

    private fun reach(u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        val r = u.reach
        fun deviceAndForwards() = emit(REACH, "device_and_forward_overrides", u.id,
            mapOf("forwards" to r.forwards, "device_override" to r.devices?.joinToString(",")))
        fun overrides() = emit(REACH, "update_overrides", u.id, r.overrides)
        val callerIds = listOf("extension" to u.extension, "mobile" to u.mobile, "company" to state.company.str("number")!!)
        when (event) {
            "set_override", "unset_override" -> {
                r.manual = event == "set_override"
                r.active = if (r.manual) p.str("name")?.takeIf { it in r.statuses } ?: fail("unknown status ${p.str("name")}") else r.statuses.first()
                emit(REACH, "status_start", u.id, mapOf("name" to r.active, "manual_override" to r.manual))
            }
            "set_device_override" -> {
                r.devices = p["devices"]?.map { d ->
                    d.asText().takeIf { it in setOf("softphone", "mobile", "fixed") } ?: fail("unknown device ${d.asText()}")
                } ?: fail("devices missing")
                deviceAndForwards()
            }
            "unset_device_override" -> { r.devices = null; deviceAndForwards() }
            "get_callerids" -> return mapOf("callerids" to callerIds.map { (category, id) -> mapOf("category" to category, "callerid" to id) })
            "set_callerid_override" -> {
                if (p["suppressed"]?.asBoolean() == true) {
                    r.overrides.remove("callerid_override")
                    r.overrides["callerid_suppressed_override"] = true
                } else {
                    r.overrides["callerid_override"] =
                        p.str("callerid")?.takeIf { id -> callerIds.any { it.second == id } } ?: fail("caller id not allowed")
                    r.overrides["callerid_suppressed_override"] = false
                }
                overrides()
            }
            "unset_callerid_override" -> { r.overrides.remove("callerid_override"); r.overrides.remove("callerid_suppressed_override"); overrides() }
            "set_forward_override" -> {
                val destination = p.str("destination")?.takeIf { it.isNotBlank() } ?: fail("destination missing")
                r.forwards.clear()
                when (p.str("type")) {
                    "unconditional" -> r.forwards["ext_fwd_unconditional"] = destination
                    "conditional" -> r.forwards += mapOf("ext_fwd_onbusy" to destination, "ext_fwd_onnoanswer" to destination,
                        "ext_fwd_timeout" to (p.str("timeout")?.takeIf { it.isNotBlank() } ?: "20"))
                    else -> fail("unknown forward type ${p.str("type")}")
                }
                deviceAndForwards()
            }
            "unset_forward_override" -> { r.forwards.clear(); deviceAndForwards() }
            "set_status_override" -> {
                r.overrides["status_override"] = p.str("name")?.takeIf { it in r.statuses } ?: fail("unknown status ${p.str("name")}")
                r.overrides["active_status_override_type"] = "manual"
                p.str("expire_time")?.let { r.overrides["status_override_expire_time"] = it } ?: r.overrides.remove("status_override_expire_time")
                overrides()
            }
            "unset_status_override" -> {
                listOf("status_override", "active_status_override_type", "status_override_expire_time").forEach { r.overrides.remove(it) }
                overrides()
            }
            else -> fail("unknown event $event")
        }
        return emptyMap()
    }

    // ---- queues, installation, time plans

    private fun queue(c: Connection, u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        when (event) {
            "fetch_all" -> emitTo(c, QUEUE, "queue_full", state.queueFull())
            "login", "logout" -> {
                val q = state.queues.firstOrNull { it.id == p.str("to") } ?: fail("unknown queue ${p.str("to")}")
                val agent = p.str("from")?.takeIf { it in q.assigned } ?: fail("${p.str("from")} is not an agent of ${q.name}")
                if (event == "login") q.agents += agent else q.agents -= agent
                val status = if (event == "login") "logged_in" else "logged_out"
                emit(QUEUE, "queue_agents_diff", null, updated(entry(listOf(q.id, agent, "status"), status)))
                emit(QUEUE, "queue_queues_diff", null, updated(entry(listOf(q.id, "agents"), q.agents.toList())))
            }
            else -> fail("unknown event $event")
        }
        return emptyMap()
    }

    private fun install(u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        when (event) {
            "install" -> u.sip = u.sip ?: mapOf("umc_channel" to "umc${u.extension}", "password" to hex())
            "register" -> u.sipRegistered = u.sip != null || fail("not installed")
            "unregister" -> u.sipRegistered = false
            "uninstall" -> { u.sip = null; u.sipRegistered = false }
            "link_msub" -> {
                val msub = p.str("msub")?.takeIf { it in state.installView(u)["msubs"] as List<*> }
                    ?: fail("unknown mobile subscription ${p.str("msub")}")
                val strategy = p.str("strategy")?.takeIf { it in setOf("gsm-only", "voip-only", "gsm-first", "voip-first") }
                    ?: fail("unknown strategy")
                val name = p.str("name") ?: msub
                val link = mapOf("name" to msub, "strategy" to strategy, "umc_channel" to (u.sip?.get("umc_channel") ?: "umc${u.extension}"))
                val existed = u.msubLinks.put(name, link) != null
                emit(SETTINGS, "settings_diff", u.id, if (existed) mapOf("updated" to link.map { (k, v) -> entry(listOf("msubs_umc", name, k), v) })
                    else mapOf("added" to listOf(entry(listOf("msubs_umc", name), link))))
            }
            "unlink_msub" -> {
                val names = u.msubLinks.filterValues { it["name"] == p.str("msub") }.keys.toList().ifEmpty { fail("no link of ${p.str("msub")}") }
                names.forEach { u.msubLinks.remove(it) }
                emit(SETTINGS, "settings_diff", u.id, mapOf("removed" to names.map { listOf("msubs_umc", it) }))
            }
            else -> fail("unknown event $event")
        }
        return u.sip ?: emptyMap()
    }

    private fun timeplans(event: String, p: JsonNode): Map<String, Any?> {
        val site = state.sites.firstOrNull { it.id == p.str("site_id") } ?: fail("unknown site ${p.str("site_id")}")
        when (event) {
            "set_timeplan_override" -> site.override = p.str("timeplan_override")?.takeIf { name ->
                (site.plans + site.holidays).any { it.str("name") == name } } ?: fail("unknown time plan ${p.str("timeplan_override")}")
            "unset_timeplan_override" -> site.override = null
            else -> fail("unknown event $event")
        }
        return emptyMap()
    }

    // ---- Shomi (Dialox)

    private fun conversation(u: GridState.User, id: String?): GridState.Conversation =
        u.conversations.getOrPut(id?.takeIf { it.isNotBlank() } ?: fail("conversation_id missing")) { GridState.Conversation(id!!, null) }

    private fun historyPage(conv: GridState.Conversation, next: String?): Map<String, Any?> {
        val end = next?.toIntOrNull()?.coerceIn(0, conv.events.size) ?: conv.events.size
        val start = maxOf(0, end - 20)
        return mapOf("events" to conv.events.subList(start, end).toList(), "next" to if (start > 0) start.toString() else null)
    }

    private fun dialox(c: Connection, u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        val s = state
        val conv = conversation(u, c.joins[DIALOX]!!.payload.str("conversation_id"))
        fun send(event: String, payload: Any?) = sockets.filter { it.user?.id == u.id && it.joins[DIALOX]?.payload.str("conversation_id") == conv.id }
            .forEach { emitTo(it, DIALOX, event, payload) }
        fun add(e: Map<String, Any?>) { conv.events += e; send("message", e) }
        when (event) {
            "get_history" -> return historyPage(conv, p.str("next"))
            "user_action" -> {
                val action = p["payload"]
                when (p.str("type")) {
                    "user_message" -> {
                        val text = action.str("text")?.takeIf { it.isNotBlank() } ?: fail("text missing")
                        add(s.dialoxEvent("user", "user_message", mapOf("text" to text)))
                        send("typing", emptyMap<String, Any>())
                        add(s.dialoxEvent("bot", "text", mapOf("message" to "You asked: \"$text\". " +
                            (conv.summary?.let { "The call summary says: $it" } ?: "There is no call summary in this conversation yet."))))
                    }
                    "user_event" -> {
                        conv.events.removeIf { it["type"] == "template" }
                        when (action.str("name")) {
                            "edit" -> s.summaryEvent(action?.get("payload").str("body") ?: fail("body missing")).let { e ->
                                conv.summary = (e["payload"] as Map<*, *>).let { (it["card"] as Map<*, *>)["subtitle"] as String }
                                add(e)
                            }
                            "\$delete" -> conv.summary = null
                            else -> fail("unknown user event ${action.str("name")}")
                        }
                        send("conversation_meta", s.conversationMeta(conv))
                    }
                    else -> fail("unknown action ${p.str("type")}")
                }
            }
            else -> fail("unknown event $event")
        }
        return emptyMap()
    }

    // ---- drive files (also the chat's file links)

    private fun fileView(f: GridState.DriveFile) = mapOf("file_id" to f.id, "name" to f.name, "size" to (f.bytes?.size ?: 0), "type" to f.type)

    private fun uploadLink(c: Connection, u: GridState.User): Map<String, Any?> {
        val file = GridState.DriveFile(state.nextId("f"), u.id, "", "", null)
        state.files[file.id] = file
        val token = hex()
        state.linkTokens[token] = file.id
        return mapOf("id" to file.id, "link" to link(c, "/drive/upload/", token))
    }

    private fun downloadLink(c: Connection, file: GridState.DriveFile): Map<String, Any?> {
        val token = hex()
        state.linkTokens[token] = file.id
        return mapOf("id" to file.id, "link" to link(c, "/drive/download/", token))
    }

    private fun drive(c: Connection, u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        if (event == "get_upload_link") return uploadLink(c, u)
        val file = state.files[p.str("id")]?.takeIf { it.owner == u.id && it.bytes != null } ?: fail("unknown file ${p.str("id")}")
        return when (event) {
            "get_download_link" -> downloadLink(c, file)
            "delete_file" -> mapOf("id" to file.id).also {
                state.files.remove(file.id)
                emit(DRIVE, "file_diff", u.id, mapOf("removed" to listOf(listOf(file.id))))
            }
            else -> fail("unknown event $event")
        }
    }

    // ---- chat rooms (Manage) and messages (Room)

    private fun meetingList(u: GridState.User) = state.roomsOf(u.id).associate { it.id to state.roomView(it, u.id) }

    private fun memberRoom(u: GridState.User, id: String?) =
        state.rooms[id]?.takeIf { it.members[u.id]?.status == "present" } ?: fail("not a member of meeting $id")

    private fun meetingDiff(userId: String, payload: Map<String, Any?>) = emit(MANAGE, "meeting_diff", userId, payload)

    private fun present(room: GridState.Room) = room.members.filterValues { it.status == "present" }.keys

    private fun manage(c: Connection, u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        val s = state
        if (event == "fetch_all") return emptyMap<String, Any?>().also { emitTo(c, MANAGE, "meeting_list", meetingList(u)) }
        if (event == "create_meeting") {
            val type = p.str("type")?.takeIf { it in setOf("direct", "private", "public", "conference") } ?: fail("unknown type ${p.str("type")}")
            val others = p["members"]?.mapNotNull { m -> m.takeUnless { it.isNull }?.asText()?.takeIf { it != u.id } }?.distinct() ?: emptyList()
            others.forEach { if (it !in s.users) fail("unknown member $it") }
            if (type == "direct") {
                if (others.size != 1) fail("a direct chat has one other member")
                s.rooms.values.firstOrNull { r -> r.type == "direct" && present(r) == setOf(u.id, others[0]) }
                    ?.let { return mapOf("meeting_id" to it.id) }
            }
            val room = GridState.Room(java.util.UUID.randomUUID().toString(), type, p["meta"].str("name")?.trim()?.takeIf { it.isNotEmpty() })
            val since = isoTime(Instant.now())
            room.members[u.id] = GridState.Member(if (type == "direct") "member" else "admin", "present", since)
            others.forEach { room.members[it] = GridState.Member("member", "present", since) }
            s.rooms[room.id] = room
            room.members.keys.forEach { meetingDiff(it, mapOf("added" to listOf(entry(listOf(room.id), s.roomView(room, it))))) }
            return mapOf("meeting_id" to room.id)
        }
        val room = memberRoom(u, p.str("meeting_id"))
        val admin = room.members[u.id]!!.role == "admin"
        fun target(id: String?) = id?.takeIf { it in s.users } ?: fail("unknown user $id")
        fun add(ids: List<String>) {
            if (room.type == "direct") fail("members of a direct chat can't change")
            for (id in ids.map { target(it) }.filter { room.members[it]?.status != "present" }) {
                room.members[id] = GridState.Member("member", "present", isoTime(Instant.now()))
                val member = entry(listOf(room.id, "members", id), s.memberView(id, room.members[id]!!))
                (present(room) - id).forEach { meetingDiff(it, mapOf("added" to listOf(member))) }
                meetingDiff(id, mapOf("added" to listOf(entry(listOf(room.id), s.roomView(room, id)))))
            }
        }
        fun remove(ids: List<String>) {
            for (id in ids.map { target(it) }) {
                if (id != u.id && !admin) fail("only an admin removes members")
                val m = room.members[id]?.takeIf { it.status == "present" } ?: fail("$id is no member")
                m.status = "left"
                meetingDiff(id, mapOf("removed" to listOf(listOf(room.id))))
                present(room).forEach { meetingDiff(it, updated(entry(listOf(room.id, "members", id, "status"), "left"))) }
            }
        }
        when (event) {
            "update_meeting" -> {
                p["meta"]?.str("name")?.let { name ->
                    room.name = name
                    present(room).forEach { meetingDiff(it, updated(entry(listOf(room.id, "meta", "name"), name))) }
                }
                p["properties"]?.get("favorite")?.let { fav ->
                    room.favorite[u.id] = fav.asBoolean()
                    meetingDiff(u.id, updated(entry(listOf(room.id, "properties", "favorite"), fav.asBoolean())))
                }
            }
            "delete_meeting" -> {
                if (!admin && room.type != "direct") fail("only an admin deletes a meeting")
                present(room).forEach { meetingDiff(it, mapOf("removed" to listOf(listOf(room.id)))) }
                s.rooms.remove(room.id)
            }
            "add_member" -> add(listOf(p.str("user_id") ?: fail("user_id missing")))
            "add_members" -> add(p["user_ids"]?.map { it.asText() } ?: fail("user_ids missing"))
            "remove_member" -> remove(listOf(p.str("user_id") ?: fail("user_id missing")))
            "remove_members" -> remove(p["user_ids"]?.map { it.asText() } ?: fail("user_ids missing"))
            "set_role" -> {
                if (!admin) fail("only an admin sets roles")
                val id = target(p.str("user_id"))
                val m = room.members[id]?.takeIf { it.status == "present" } ?: fail("$id is no member")
                m.role = p.str("role")?.takeIf { it == "admin" || it == "member" } ?: fail("unknown role ${p.str("role")}")
                present(room).forEach { meetingDiff(it, updated(entry(listOf(room.id, "members", id, "role"), m.role))) }
                meetingDiff(id, updated(entry(listOf(room.id, "role"), m.role)))
            }
            else -> fail("unknown event $event")
        }
        return emptyMap()
    }

    /** Sockets that joined the room and sent chat:start. */
    private fun inRoom(room: GridState.Room) =
        sockets.filter { s -> s.joins[ROOM]?.let { it.started && it.payload.str("meeting_id") == room.id } == true }

    private fun toRoom(room: GridState.Room, event: String, payload: Any?) = inRoom(room).forEach { emitTo(it, ROOM, event, payload) }

    /** A new, edited or deleted message: to the room's open channels, and as last message to every member's chat list. */
    private fun messageChanged(room: GridState.Room, m: GridState.Msg) {
        toRoom(room, "chat:message", state.messageView(m))
        if (room.messages.lastOrNull() !== m) return
        present(room).forEach {
            meetingDiff(it, updated(entry(listOf(room.id, "last_message"), state.lastMessageView(m)),
                entry(listOf(room.id, "unread_messages"), state.unread(room, it))))
        }
    }

    private fun send(room: GridState.Room, from: GridState.User, content: JsonNode?): GridState.Msg {
        val data = content?.takeIf { it.str("type") == "message" }?.get("data") ?: fail("content of type message expected")
        val localId = data.str("local_id")?.takeIf { it.isNotBlank() } ?: fail("local_id missing")
        room.messages.firstOrNull { it.localId == localId }?.let { return it }
        val type = data.str("message_type")?.takeIf { it in setOf("text", "image", "audio", "video", "location", "file") }
            ?: fail("unknown message_type")
        val body = data["message_data"]?.takeIf { it.isObject }?.deepCopy<ObjectNode>() ?: fail("message_data missing")
        if (type in setOf("image", "audio", "video", "file") && body.str("file_service_id") !in room.files) {
            fail("file ${body.str("file_service_id")} was not added")
        }
        val m = GridState.Msg(state.nextId("m"), localId, from.id, isoTime(Instant.now()), type, body)
        room.messages += m
        room.lastRead[from.id] = m.id
        messageChanged(room, m)
        return m
    }

    private fun room(c: Connection, u: GridState.User, event: String, p: JsonNode): Map<String, Any?> {
        val join = c.joins[ROOM]!!
        val room = memberRoom(u, join.payload.str("meeting_id"))
        fun own(id: String?) =
            room.messages.firstOrNull { it.id == id }?.takeIf { it.from == u.id && it.data != null } ?: fail("no message $id of yours")
        when (event) {
            "chat:start", "chat:stop" -> join.started = event == "chat:start"
            "file:start" -> Unit
            "chat:send" -> return send(room, u, p["content"]).let { mapOf("id" to it.id, "created_at" to it.createdAt) }
            "chat:edit" -> own(p.str("message_id")).let { m ->
                m.data = (m.data as ObjectNode).deepCopy().put("text", p.str("text") ?: fail("text missing"))
                if ("edited" !in m.flags) m.flags += "edited"
                messageChanged(room, m)
            }
            "chat:delete" -> own(p.str("message_id")).let { m ->
                m.data = null
                m.flags += "deleted"
                messageChanged(room, m)
            }
            "chat:history" -> {
                val limit = p["limit"]?.asInt()?.takeIf { it > 0 } ?: 20
                val anchor = p.str("from_message")?.let { id -> room.messages.indexOfFirst { it.id == id } }
                val page = if (p["reverse"]?.asBoolean() == true) {
                    if (anchor == -1) emptyList() else room.messages.drop(anchor ?: 0).take(limit)
                } else {
                    room.messages.take(if (anchor == null || anchor == -1) room.messages.size else anchor).takeLast(limit).reversed()
                }
                return mapOf("result" to page.map { state.messageView(it) })
            }
            "chat:set_seen" -> {
                val index = room.messages.indexOfFirst { it.id == p.str("message_id") }.takeIf { it >= 0 }
                    ?: fail("unknown message ${p.str("message_id")}")
                if (index > room.messages.indexOfFirst { it.id == room.lastRead[u.id] }) room.lastRead[u.id] = room.messages[index].id
                room.messages.take(index + 1).filter { it.from != u.id && it.status == "sent" }.forEach {
                    it.status = "seen"
                    toRoom(room, "chat:message_status", mapOf("id" to it.id, "status" to "seen"))
                }
                meetingDiff(u.id, updated(entry(listOf(room.id, "last_read_message_id"), room.lastRead[u.id]),
                    entry(listOf(room.id, "unread_messages"), state.unread(room, u.id))))
            }
            "file:add" -> room.files += state.files[p.str("id")]?.takeIf { it.owner == u.id && it.bytes != null }?.id
                ?: fail("unknown file ${p.str("id")}")
            "file:get_upload_link" -> return uploadLink(c, u)
            "file:get_download_link" ->
                return downloadLink(c, state.files[p.str("id")?.takeIf { it in room.files }] ?: fail("unknown file ${p.str("id")}"))
            else -> fail("unknown event $event")
        }
        return emptyMap()
    }

    // ---------------------------------------------------------------- test hooks

    /** Back to the seed: the state is reloaded, recordings are cleared and every socket is closed. */
    fun reset() = synchronized(lock) {
        sockets.forEach { it.ws?.close(1001, "reset") }
        sockets.clear()
        outbox.clear()
        state = GridState.load()
        received.clear()
    }

    /** Drops every socket without a close handshake (as a lost network would), so the app has to reconnect. */
    fun dropAll() = synchronized(lock) {
        sockets.forEach { (it.ws as? RealWebSocket)?.failWebSocket(IOException("dropped by the test"), null) }
        sockets.clear()
    }

    /** Chat user ids of the sockets logged in now. */
    fun connectedUsers(): List<String> = sockets.mapNotNull { it.user?.id }

    /** Push subscriptions held now (subscribe pushes of the app: user, device id, service, token, vendor). */
    fun subscriptions(): List<GridState.Subscription> = synchronized(lock) { state.subscriptions.toList() }

    /** Frames the clients sent on [topic] (and [event] when given). */
    fun received(topic: String, event: String? = null): List<Received> = received.filter { it.topic == topic && (event == null || it.event == event) }

    /** A grid token this server accepts for the user (as the stepping stone hands out). */
    fun issueToken(chatUserId: String) = "grid-$chatUserId-${hex()}"

    /** Another member writes in a room, as the server would deliver it; returns the message id. */
    fun sendChatMessage(fromChatUserId: String, roomId: String, text: String): String = synchronized(lock) {
        val from = state.users[fromChatUserId] ?: error("unknown user $fromChatUserId")
        val room = state.rooms[roomId]?.takeIf { it.members[from.id]?.status == "present" } ?: error("$fromChatUserId is no member of $roomId")
        val content = JSON.createObjectNode().put("type", "message")
        content.putObject("data").put("local_id", UUID.randomUUID().toString()).put("message_type", "text")
            .putObject("message_data").put("text", text)
        send(room, from, content).id.also { flush() }
    }

    /** Another user's presence changes (online, away, busy, dnd, offline...). */
    fun setPresence(chatUserId: String, code: String) = synchronized(lock) {
        val u = state.users[chatUserId] ?: error("unknown user $chatUserId")
        u.presence = code
        presenceChanged(u)
        flush()
    }

    /** A call to a user's desk phone, from another user (chat user id) or an outside number; returns the session id. */
    fun placeCall(from: String, toChatUserId: String): String = synchronized(lock) {
        val caller = state.users[from]
        dial(caller, caller?.extension ?: from, state.users[toChatUserId]?.extension ?: error("unknown user $toChatUserId"), "fixed").also { flush() }
    }

    /** The called desk phone's handset is lifted: every leg of the call is established. */
    fun answerCall(sessionId: String) = synchronized(lock) {
        val session = state.legs.values.filter { it.sessionId == sessionId }
        session.forEach { it.state = "established"; it.answered = true; callDiff(it.owner, listOf(it), emptyList()) }
        flush()
    }

    /** Ends a desk-phone call: the legs leave and each party gets its call history record. */
    fun endCall(sessionId: String) = synchronized(lock) {
        endSession(sessionId)
        flush()
    }

    /** A voicemail event on the user's event bus: kind is Created, Updated or Deleted. */
    fun voicemailEvent(chatUserId: String, kind: String, duration: Int = 10) = synchronized(lock) {
        emit(EVENT_BUS, "Voice.Voicemail.VoicemailMessage$kind", chatUserId, mapOf("payload" to mapOf("duration" to duration)))
        flush()
    }
}
