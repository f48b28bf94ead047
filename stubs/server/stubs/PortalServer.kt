// Stands in for the customer portal that the grid flavour's voicemail talks to (the app's
// com.galvevik.vera.grid.portal.PortalRepository, base URL https://portal.example/), answering from PortalStore:
// - POST oauth/token, JSON {"grant_type":"password","username","password"} (a person of people.json by e-mail or user
//   name) or {"grant_type":"refresh_token","refresh_token"} -> {"access_token","expires_in","token_type":"Bearer",
//   "scope","refresh_token"}; a refresh hands out a new refresh token and retires the old one. Failures: 400
//   {"error":"invalid_grant"|"unsupported_grant_type"|"invalid_request","error_description"}.
// - POST jsonrpc with "Authorization: Bearer <access token>", {"method","params"[,"jsonrpc","id"]} ->
//   {"jsonrpc":"2.0","id":<the request's id or null>,"result"}: voicemail.list {} -> [{"id","date"(s),"caller",
//   "duration"(s),"is_new"(0|1),"has_transcript"(0|1),"profile_name"}] newest first; voicemail.transcript {"id"} ->
//   {"id","text","date"} (strings), or [] while there is none; voicemail.delete {"id"} -> true.
//   Errors carry {"error":{"code","message"}} in place of result, with HTTP 400 (bad request or params), 404 (unknown
//   method, or a voicemail not in the caller's box), since the app reads only the HTTP status.
// - GET voicemail/<id>/audio and recording/<id>/audio with the bearer -> the audio of a voicemail or call recording of
//   the caller's (a tone as long as the message or call, 8 kHz 16-bit mono WAV).
// A missing, unknown or expired access token gets 401 {"error":"invalid_token"} (the app then refreshes).
// Test hooks (plain members below): reset, received, serverErrors, expireSession, addVoicemail, setTranscript, box,
// addRecording.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object PortalServer : StubService {

    const val HOST = "portal.example"
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val audioPath = Regex("(voicemail|recording)/([^/]+)/audio")
    private val methods = setOf("voicemail.list", "voicemail.transcript", "voicemail.delete")

    /** Answers a request early (an error) from anywhere in its handling. */
    private class Answer(val response: MockResponse) : RuntimeException(null, null, false, false)

    private class Token(val username: String, val refresh: Boolean, @Volatile var expiresAt: Long) {
        val expired: Boolean get() = System.currentTimeMillis() >= expiresAt
    }

    /** The store, seeded from the files in the directory that system property stubs.data names. */
    @Volatile
    var store = load()
        private set
    private val tokens = ConcurrentHashMap<String, Token>()

    /** One request the app made: the user it was made as (null when unknown) and what it asked for. */
    class Received(val user: String?, val what: String)

    /** Every request since the last reset, oldest first; what is the grant type of a token request, the method of a
     *  JSON-RPC call, or the path of a download ("voicemail/7001/audio"). */
    val received = CopyOnWriteArrayList<Received>()
    /** Grant type, JSON-RPC method or download path (as in [received]) -> HTTP status to answer it with. */
    val serverErrors = ConcurrentHashMap<String, Int>()

    private fun load() = PortalStore(File(System.getProperty("stubs.data", "stubs/data")))

    /** Back to the seed: the store, the tokens handed out and the records above. */
    @Synchronized
    fun reset() {
        store = load()
        tokens.clear()
        received.clear()
        serverErrors.clear()
    }

    /** Lets the access tokens of [username] run out, so the app's next call gets 401 and refreshes. */
    @Synchronized
    fun expireSession(username: String) {
        tokens.values.filter { it.username == username && !it.refresh }.forEach { it.expiresAt = 0 }
    }

    /** A voicemail arrives in [username]'s box (new, dated now); returns its id. */
    @Synchronized
    fun addVoicemail(username: String, caller: String, duration: Int, transcript: String? = null, profile: String = "Default"): Int =
        store.add(username, caller, duration, profile, transcript).id

    /** The transcript of voicemail [id] is ready (or, with null, gone). */
    @Synchronized
    fun setTranscript(id: Int, text: String?) {
        store.voicemails.getValue(id).transcript = text
    }

    /** A call of [username]'s was recorded under [id] (what the call history's recording path names). */
    @Synchronized
    fun addRecording(username: String, id: String, duration: Int) {
        store.recordings[id] = PortalStore.Recording(id, username, duration)
    }

    /** The voicemails of [username] as they stand, newest first. */
    @Synchronized
    fun box(username: String): List<PortalStore.Voicemail> = store.box(username)

    @Synchronized
    override fun dispatch(request: RecordedRequest, port: Int): MockResponse = try {
        val path = request.requestUrl!!.encodedPath.removePrefix("/")
        val m = request.method
        when {
            path == "oauth/token" && m == "POST" -> token(request)
            path == "jsonrpc" && m == "POST" -> rpc(request)
            audioPath.matches(path) && m == "GET" -> audio(request, path)
            path == "oauth/token" || path == "jsonrpc" || audioPath.matches(path) -> json(405, oauthError("invalid_request", "$m not allowed"))
            else -> json(404, oauthError("not_found", "No such path: $path"))
        }
    } catch (a: Answer) {
        a.response
    } catch (e: Exception) {
        json(500, oauthError("server_error", e.toString()))
    }

    // ---------------------------------------------------------------- OAuth

    private fun token(request: RecordedRequest): MockResponse {
        val body = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull()
            ?: return json(400, oauthError("invalid_request", "JSON object expected"))
        val grant = body.str("grant_type")
        val oldRefresh = body.str("refresh_token")
        val username = when (grant) {
            "password" -> store.person(body.str("username"))?.takeIf { it.password == body.str("password") }?.username
            "refresh_token" -> oldRefresh?.let { tokens[it] }?.takeIf { it.refresh && !it.expired }?.username
            else -> return json(400, oauthError("unsupported_grant_type", "Unknown grant type $grant"))
        }
        received += Received(username, grant)
        serverErrors[grant]?.let { return json(it, oauthError("server_error", "Set by the test")) }
        if (username == null) {
            return json(400, oauthError("invalid_grant", if (grant == "password") "Wrong username or password" else "Unknown or expired refresh token"))
        }
        if (grant == "refresh_token") oldRefresh?.let { tokens.remove(it) }
        val access = issue(username, false, store.accessLifetimeSeconds)
        val refresh = issue(username, true, store.refreshLifetimeSeconds)
        return json(200, JsonObject().apply {
            addProperty("access_token", access)
            addProperty("expires_in", store.accessLifetimeSeconds)
            addProperty("token_type", "Bearer")
            addProperty("scope", store.scope)
            addProperty("refresh_token", refresh)
        })
    }

    private fun issue(username: String, refresh: Boolean, seconds: Int): String {
        val value = (if (refresh) "prt-" else "pat-") + username + "-" + Tokens.randomHex()
        tokens[value] = Token(username, refresh, System.currentTimeMillis() + seconds * 1000L)
        return value
    }

    /** The user name the request's bearer token stands for; else answers 401. */
    private fun caller(request: RecordedRequest): String {
        val value = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        return value?.let { tokens[it] }?.takeIf { !it.refresh && !it.expired }?.username ?: throw Answer(
            json(401, oauthError("invalid_token", "Missing, unknown or expired access token"))
                .setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"")
        )
    }

    private fun oauthError(error: String, description: String) =
        JsonObject().apply { addProperty("error", error); addProperty("error_description", description) }

    // ---------------------------------------------------------------- JSON-RPC

    private fun rpc(request: RecordedRequest): MockResponse {
        val user = caller(request)
        val call = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull()
            ?: return rpcError(400, JsonNull.INSTANCE, -32700, "Parse error")
        val id = call["id"] ?: JsonNull.INSTANCE
        val method = call.str("method") ?: return rpcError(400, id, -32600, "Invalid request: no method")
        received += Received(user, method)
        serverErrors[method]?.let { return rpcError(it, id, -32000, "Server error set by the test") }
        if (method !in methods) return rpcError(404, id, -32601, "Method not found: $method")
        val params = call["params"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return rpcError(400, id, -32602, "Invalid params: object expected")
        if (method == "voicemail.list") return rpcResult(id, gson.toJsonTree(store.box(user).map { v ->
            linkedMapOf(
                "id" to v.id, "date" to v.date, "caller" to v.caller, "duration" to v.duration, "is_new" to if (v.isNew) 1 else 0,
                "has_transcript" to if (v.transcript.isNullOrBlank()) 0 else 1, "profile_name" to v.profile,
            )
        }))
        val vmId = params.str("id") ?: return rpcError(400, id, -32602, "Invalid params: id expected")
        val vm = store.voicemails[vmId.toIntOrNull()]?.takeIf { it.owner == user }
            ?: return rpcError(404, id, -32001, "No voicemail $vmId")
        return if (method == "voicemail.delete") {
            store.voicemails.remove(vm.id)
            rpcResult(id, gson.toJsonTree(true))
        } else {
            rpcResult(id, vm.transcript?.takeIf { it.isNotBlank() }
                ?.let { gson.toJsonTree(linkedMapOf("id" to vm.id.toString(), "text" to it, "date" to vm.date.toString())) }
                ?: gson.toJsonTree(emptyList<Any>()))
        }
    }

    private fun rpcResult(id: JsonElement, result: JsonElement) = json(200, JsonObject().apply {
        addProperty("jsonrpc", "2.0"); add("id", id); add("result", result)
    })

    private fun rpcError(status: Int, id: JsonElement, code: Int, message: String) = json(status, JsonObject().apply {
        addProperty("jsonrpc", "2.0"); add("id", id)
        add("error", JsonObject().apply { addProperty("code", code); addProperty("message", message) })
    })

    // ---------------------------------------------------------------- audio

    private fun audio(request: RecordedRequest, path: String): MockResponse {
        val user = caller(request)
        received += Received(user, path)
        serverErrors[path]?.let { return json(it, oauthError("server_error", "Set by the test")) }
        val (kind, id) = audioPath.matchEntire(path)!!.destructured
        val seconds = if (kind == "voicemail") store.voicemails[id.toIntOrNull()]?.takeIf { it.owner == user }?.duration
            else store.recordings[id]?.takeIf { it.owner == user }?.duration
        seconds ?: return json(404, oauthError("not_found", "No $kind at $path"))
        return MockResponse().setHeader("Content-Type", "audio/wav")
            .setHeader("Content-Disposition", "attachment; filename=\"$id.wav\"").setBody(Buffer().write(wav(seconds, id.hashCode())))
    }

    /** A tone of [seconds] (8 kHz, 16-bit mono PCM WAV), its pitch set by [key]. */
    private fun wav(seconds: Int, key: Int): ByteArray {
        val rate = 8000
        val samples = rate * seconds.coerceAtLeast(1)
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        val hz = 330.0 + 55.0 * Math.floorMod(key, 6)
        for (i in 0 until samples) pcm.putShort((sin(2 * Math.PI * hz * i / rate) * 8000).toInt().toShort())
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        head.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        head.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        head.put("data".toByteArray()).putInt(samples * 2)
        return head.array() + pcm.array()
    }

    // ---------------------------------------------------------------- helpers

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun json(status: Int, body: JsonElement) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
}
