// Stands in for the UC server the app signs in to: its client REST service (the paths of the app's
// com.galvevik.vera.swyx.restservice.RestApi under https://<host>:9100|9101/ippbx/client/v1.0/, internal and external
// listener alike, and localhost:9100 behind the stand-in cloud tunnel) and, on the same listeners, the sign-in
// service behind single sign-on (OAuth 2 authorization code with PKCE S256: /<DomainId>/oauth2/v2.0/authorize and
// /token). Every answer is computed from the request and UcStore; what the app writes changes the store.
// Tokens: see Tokens. An unknown access token gets 401, an expired one 400 (the app then refreshes once).
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import stubs.Tokens.Kind
import stubs.UcStore.Companion.date
import stubs.UcStore.Companion.obj

/**
 * Routes each request by path to the sign-in endpoints or to the REST handlers, answering from the
 * shared store and the Tokens registry. Dispatch is synchronized, so handlers run one at a time,
 * and any handler can stop early by throwing Answer, which dispatch turns back into its response.
 */
object UcServer : StubService {

    const val BASE = "/ippbx/client/v1.0/"
    private const val HOUR = 3_600_000L
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val jwtKey = Tokens.randomHex(32).toByteArray()

    class Login(val username: String, val port: Int, val ok: Boolean)

    /** Answers a request early (an error) from anywhere in its handling. */
    private class Answer(val response: MockResponse) : RuntimeException(null, null, false, false)

    /** The store, seeded from the files in the directory that system property stubs.data names. */
    @Volatile
    var store = load()
        private set

    // Test hooks: what the app asked for, and errors a test wants the server to give.
    /** Every sign-in (login/acquiretoken), in order. */
    val logins = CopyOnWriteArrayList<Login>()
    /** Every REST request as "port path" (e.g. "9100 user/1/sipregistertoken"), in order. */
    val requests = CopyOnWriteArrayList<String>()
    /** The e-mail address of every password-reset request, in order. */
    val passwordResets = CopyOnWriteArrayList<String>()
    /** REST path (as after the base, e.g. "login/acquiretoken" or "user/1/calls") -> status to answer it with. */
    val serverErrors = ConcurrentHashMap<String, Int>()
    /** The last redirect the sign-in page gave (swyxware://auth?code=...&state=...). */
    @Volatile
    var lastRedirect: String? = null
        private set

    private fun load() = UcStore(File(System.getProperty("stubs.data", "stubs/data")))

    /** Back to the seed: the store, all issued tokens and the records above. */
    @Synchronized
    fun reset() {
        store = load()
        Tokens.clear()
        logins.clear()
        requests.clear()
        passwordResets.clear()
        serverErrors.clear()
        lastRedirect = null
    }

    /** Sets a colleague's line presence (Available, Busy or Offline) as the PBX would see it change. */
    @Synchronized
    fun setPresence(username: String, presence: String) {
        store.person(username).apply { this.presence = presence; presenceChanged = System.currentTimeMillis() }
    }

    /** Lets the UC access tokens of [username] run out, so the app's next call gets 400 and refreshes. */
    @Synchronized
    fun expireSession(username: String) {
        val id = store.person(username).userId
        Tokens.expire(Kind.UC_ACCESS, id)
        Tokens.expire(Kind.SSO_UC, id)
    }

    /** The user a valid UC token (access token or the UC token of single sign-on) belongs to. */
    @Synchronized
    fun userOf(ucToken: String?): UcStore.Person? =
        Tokens.valid(ucToken, Kind.UC_ACCESS, Kind.SSO_UC)?.let { store.person(it.userId) }

    @Synchronized
    override fun dispatch(request: RecordedRequest, port: Int): MockResponse = try {
        val path = request.requestUrl!!.encodedPath
        when {
            path.endsWith("/oauth2/v2.0/authorize") -> authorize(request)
            path.endsWith("/oauth2/v2.0/token") -> token(request)
            path.startsWith(BASE) -> rest(request, port, path.removePrefix(BASE).trimEnd('/'))
            else -> error(404, "NotFound", "No such path: $path")
        }
    } catch (a: Answer) {
        a.response
    } catch (e: Exception) {
        error(500, "InternalError", e.toString())
    }

    private fun rest(request: RecordedRequest, port: Int, path: String): MockResponse {
        requests += "$port $path"
        serverErrors[path]?.let { return error(it, "ServerError", "The server could not handle $path") }
        val s = path.split('/')
        val post = request.method == "POST"
        return when {
            path == "login/acquiretoken" && post -> acquireToken(request, port)
            path == "login/refreshtoken" && post -> refreshToken(request)
            path == "login/tenantinfo" -> tenantInfo(request)
            path == "login/serviceversion" -> ok(store.version)
            path == "login/tenantfederationinfo" -> federationInfo(request)
            path == "login/userpasswordresetrequest/create" && post -> passwordReset(request)
            path == "user/me" -> ok(store.profile(store.person(idpToken(request).userId)))
            s[0] == "user" && s.size == 3 && s[2] == "accesstoken" -> ssoUcToken(request, s[1])
            s[0] == "user" && s.size >= 2 -> user(request, s)
            s[0] == "connector" && s.size >= 3 -> connector(request, s)
            path == "employees" -> employees(request)
            path == "employees/presence" -> presence(request)
            path == "phonebook" -> phonebook(request)
            s[0] == "files" && s.size == 2 -> file(request, s[1])
            else -> error(404, "NotFound", "No such path: $path")
        }
    }

    // ---- sign-in and tokens

    private fun acquireToken(request: RecordedRequest, port: Int): MockResponse {
        val body = jsonBody(request).asJsonObject
        val username = body["UserName"]?.asString.orEmpty()
        val password = body["Password"]?.asString.orEmpty()
        // After single sign-on the app signs in with the UC token it got as password, under the user's name or the
        // tenant domain.
        val sso = Tokens.valid(password, Kind.SSO_UC)
        val named = store.people.firstOrNull { it.username.equals(username, true) }
        val person = if (sso != null) {
            store.person(sso.userId).takeIf { p ->
                listOf(p.username, p.name, p.email, store.tenant["DomainName"].asString).any { it.equals(username, true) }
            }
        } else {
            named?.takeIf { it.password == password }
        }
        logins += Login(username, port, person != null)
        if (person == null) {
            val details = if (named == null && sso == null) "Unknown user" else "Username or password is incorrect"
            return error(401, "AuthenticationFailed", details)
        }
        return ok(issueSession(person.userId))
    }

    private fun issueSession(userId: Int): JsonObject {
        val access = Tokens.issue(Kind.UC_ACCESS, userId, "$userId", HOUR)
        val refresh = Tokens.issue(Kind.UC_REFRESH, userId, "$userId", 30 * 24 * HOUR, data = mapOf("access" to access.value))
        return obj("AccessToken" to access.value, "RefreshToken" to refresh.value, "UserId" to userId)
    }

    /** Never answers 400: the app's interceptor refreshes on 400, and would call this again. */
    private fun refreshToken(request: RecordedRequest): MockResponse {
        val refresh = Tokens.valid(request.requestUrl!!.queryParameter("token"), Kind.UC_REFRESH)
            ?: return error(401, "Unauthorized", "Unknown or expired refresh token")
        val old = Tokens.find(bearer(request), Kind.UC_ACCESS)
        if (old != null && old.userId != refresh.userId) return error(401, "Unauthorized", "Refresh token of another user")
        Tokens.revoke(refresh.value)
        Tokens.revoke(refresh.data["access"])
        return ok(issueSession(refresh.userId))
    }

    private fun tenantInfo(request: RecordedRequest): MockResponse {
        val account = request.requestUrl!!.queryParameter("organizationalAccount")
        val person = store.people.firstOrNull { it.username.equals(account, true) || it.email.equals(account, true) }
        val host = authority(request).substringBefore(':')
        val ports = store.tenant["ConnectorPorts"]
        val appId = store.signIn["ApplicationId"].asString
        return ok(
            obj(
                "AppUriId" to "api://$appId", "ClientID" to appId,
                "AuthenticationEndpoint" to host, "AuthenticationPorts" to listOf(StubServers.UC_EXTERNAL_PORT),
                "ConnectorEndpoint" to host, "ConnectorPorts" to ports,
                "FallbackAuthenticationEndpoint" to host, "FallbackAuthenticationPorts" to listOf(StubServers.UC_EXTERNAL_PORT),
                "FallbackConnectorEndpoint" to host, "FallbackConnectorPorts" to ports,
                "OemId" to store.tenant["OemId"], "TenantDomain" to store.tenant["DomainName"],
                "TenantId" to store.tenant["TenantId"].asString, "UserId" to person?.userId
            )
        )
    }

    private fun federationInfo(request: RecordedRequest): MockResponse {
        val domainId = store.signIn["DomainId"].asString
        return ok(
            obj(
                "ApplicationId" to store.signIn["ApplicationId"],
                "AuthenticationProviderDisplayName" to store.signIn["DisplayName"],
                "AuthorizationEndPoint" to "https://${authority(request)}/$domainId/oauth2/v2.0/authorize",
                "DomainId" to domainId, "FederationEndpointType" to 1, "TokenType" to 1
            )
        )
    }

    private fun passwordReset(request: RecordedRequest): MockResponse {
        val email = jsonBody(request).asJsonObject["UserEmailAddress"]?.asString?.trim().orEmpty()
        passwordResets += email
        return if (store.people.any { it.email.equals(email, true) }) {
            ok(obj("Result" to 1, "Detail" to "A link to reset the password has been sent to $email."))
        } else {
            ok(obj("Result" to 0, "Detail" to "No user has the e-mail address $email."))
        }
    }

    /** The sign-in page: answers at once for the account it is signed in with (login_hint or the store's browserUser). */
    private fun authorize(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val redirect = url.queryParameter("redirect_uri")
        if (redirect != store.signIn["RedirectUri"].asString) {
            return error(400, "invalid_request", "Unknown redirect_uri $redirect")
        }
        val state = url.queryParameter("state").orEmpty()
        fun back(query: String): MockResponse {
            val location = "$redirect?$query&state=${enc(state)}"
            lastRedirect = location
            return MockResponse().setResponseCode(302).setHeader("Location", location)
        }
        val challenge = url.queryParameter("code_challenge").orEmpty()
        if (url.queryParameter("client_id") != store.signIn["ApplicationId"].asString) {
            return back("error=unauthorized_client&error_description=${enc("Unknown client_id")}")
        }
        val method = url.queryParameter("code_challenge_method")
        // Only S256 is taken, and a challenge is required. PKCE also defines the plain method,
        // which an authorization server may accept, but here plain, or a missing method, is
        // redirected back as invalid_request.
        if (url.queryParameter("response_type") != "code" || challenge.isEmpty() || method != "S256") {
            return back("error=invalid_request&error_description=${enc("response_type code and an S256 code_challenge are required")}")
        }
        // The account that login_hint names, or the store's browserUser when there is no hint, is
        // signed in with no password or other credential asked. An OAuth 2 authorization server
        // authenticates the user before it issues a code.
        val hint = url.queryParameter("login_hint") ?: store.browserUser
        val person = store.people.firstOrNull { it.username.equals(hint, true) || it.email.equals(hint, true) }
            ?: return back("error=access_denied&error_description=${enc("Unknown account $hint")}")
        val code = Tokens.issue(
            Kind.SSO_CODE, person.userId, person.username, 10 * 60_000L,
            data = mapOf(
                "challenge" to challenge, "redirect" to redirect, "client" to store.signIn["ApplicationId"].asString,
                "nonce" to url.queryParameter("nonce").orEmpty(), "scope" to url.queryParameter("scope").orEmpty()
            )
        )
        return back("code=${enc(code.value)}")
    }

    private fun token(request: RecordedRequest): MockResponse {
        // The body is split as a form whatever its Content-Type says, although OAuth 2 token
        // requests must be sent as application/x-www-form-urlencoded. A pair with no '=' gets an
        // empty value.
        val form = request.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        fun fail(error: String, description: String) = json(400, obj("error" to error, "error_description" to description))
        if (form["client_id"] != store.signIn["ApplicationId"].asString) return fail("invalid_client", "Unknown client_id")
        val (userId, nonce, scope) = when (form["grant_type"]) {
            "authorization_code" -> {
                val code = Tokens.valid(form["code"], Kind.SSO_CODE) ?: return fail("invalid_grant", "Unknown or expired code")
                Tokens.revoke(code.value)
                if (form["redirect_uri"] != code.data["redirect"]) return fail("invalid_grant", "redirect_uri does not match")
                // The verifier's length and characters are not checked here, although PKCE
                // requires 43 to 128 characters from the unreserved set. Any verifier whose
                // SHA-256 hash, in unpadded base64url, equals the stored challenge passes.
                val verifier = form["code_verifier"].orEmpty()
                val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != code.data["challenge"]) {
                    return fail("invalid_grant", "code_verifier does not match the code_challenge")
                }
                Triple(code.userId, code.data["nonce"], form["scope"] ?: code.data["scope"])
            }
            "refresh_token" -> {
                val refresh = Tokens.valid(form["refresh_token"], Kind.IDP_REFRESH)
                    ?: return fail("invalid_grant", "Unknown or expired refresh token")
                Tokens.revoke(refresh.value)
                Triple(refresh.userId, null, form["scope"])
            }
            else -> return fail("unsupported_grant_type", "grant_type ${form["grant_type"]} is not supported")
        }
        val p = store.person(userId)
        val appId = store.signIn["ApplicationId"].asString
        val now = System.currentTimeMillis() / 1000
        val issuer = "https://${authority(request)}/${store.signIn["DomainId"].asString}/v2.0"
        val claims = { aud: String ->
            obj(
                "iss" to issuer, "aud" to aud, "sub" to "$userId", "preferred_username" to p.email, "name" to p.name,
                "iat" to now, "exp" to now + 3600, "jti" to Tokens.randomHex(8)
            )
        }
        val accessJwt = jwt(claims("api://$appId").apply { addProperty("scp", "SwyxWare") })
        val access = Tokens.issue(Kind.IDP_ACCESS, userId, p.username, HOUR, accessJwt)
        val refresh = Tokens.issue(Kind.IDP_REFRESH, userId, p.username, 90 * 24 * HOUR)
        val idToken = jwt(claims(appId).apply { if (nonce != null) addProperty("nonce", nonce) })
        return ok(
            obj(
                "token_type" to "Bearer", "scope" to scope, "expires_in" to 3600,
                "access_token" to access.value, "id_token" to idToken, "refresh_token" to refresh.value
            )
        )
    }

    private fun idpToken(request: RecordedRequest) = Tokens.valid(bearer(request), Kind.IDP_ACCESS)
        ?: throw Answer(error(401, "Unauthorized", "Unknown or expired sign-in token"))

    /** user/{id}/accesstoken: the UC token for the signed-in user of a sign-in token, as a JSON string. */
    private fun ssoUcToken(request: RecordedRequest, id: String): MockResponse {
        val idp = idpToken(request)
        if (id.toIntOrNull() != idp.userId) return error(403, "Forbidden", "The sign-in token is not for user $id")
        val p = store.person(idp.userId)
        val now = System.currentTimeMillis() / 1000
        val value = jwt(
            obj("sub" to "${p.userId}", "name" to p.username, "iat" to now, "exp" to now + 3600, "jti" to Tokens.randomHex(8))
        )
        Tokens.issue(Kind.SSO_UC, p.userId, p.username, HOUR, value)
        return ok(JsonPrimitive(value))
    }

    /** The user of the request's access token: 401 when it is unknown, 400 when it has expired. */
    private fun caller(request: RecordedRequest): UcStore.Person {
        val token = Tokens.find(bearer(request), Kind.UC_ACCESS, Kind.SSO_UC)
            ?: throw Answer(error(401, "Unauthorized", "Unknown access token"))
        if (token.expired) throw Answer(error(400, "TokenExpired", "The access token has expired"))
        return store.person(token.userId)
    }

    // ---- the signed-in user's data

    private fun user(request: RecordedRequest, s: List<String>): MockResponse {
        val me = caller(request)
        if (s[1].toIntOrNull() != me.userId) return error(403, "Forbidden", "The access token is not for user ${s[1]}")
        val m = request.method
        val sub = s.getOrNull(2).orEmpty()
        val arg = s.getOrNull(3)
        return when {
            sub == "" && m == "GET" -> ok(store.profile(me))
            sub == "numbers" && m == "GET" -> ok(store.numbers(me))
            sub == "groups" && m == "GET" -> ok(store.groupsOf(me))
            sub == "calls" && m == "GET" -> ok(me.calls)
            sub == "calls" && m == "DELETE" && arg == null -> {
                me.calls.clear()
                MockResponse().setResponseCode(204)
            }
            sub == "calls" && m == "DELETE" -> remove(me.calls, arg)
            sub == "chatconfiguration" && m == "GET" -> ok(obj("ChatUserId" to me.chatUserId))
            sub == "chatconfiguration" && m == "PUT" -> {
                me.chatUserId = jsonBody(request).asJsonObject["ChatUserId"]?.takeIf { it.isJsonPrimitive }?.asString
                ok(obj("ChatUserId" to me.chatUserId))
            }
            sub == "presenceconfiguration" && m == "GET" -> ok(me.presenceConfig)
            sub == "presenceconfiguration" && m == "PUT" -> {
                me.presenceConfig = jsonBody(request).asJsonObject
                me.presenceChanged = System.currentTimeMillis()
                ok(me.presenceConfig)
            }
            sub == "forwardingconfiguration" && m == "GET" -> ok(me.forwarding)
            sub == "forwardingconfiguration" && m == "PUT" -> {
                me.forwarding = jsonBody(request).asJsonObject
                me.presenceChanged = System.currentTimeMillis()
                ok(me.forwarding)
            }
            sub == "sipregistertoken" && m == "POST" -> {
                val key = Tokens.randomHex(16)
                val id = Tokens.issue(Kind.SIP, me.userId, me.number, 24 * HOUR, data = mapOf("key" to key))
                ok(obj("PresharedKey" to key.chunked(2).map { it.toInt(16) }, "SipRegisterId" to id.value))
            }
            sub == "voicemessages" -> voicemessages(request, me, arg, s.getOrNull(4))
            sub == "image" && m == "PUT" -> {
                val bytes = request.body.readByteArray()
                if (bytes.isEmpty()) return error(422, "EmptyImage", "The image is empty")
                me.avatarFileId?.let { store.files.remove(it) }
                val type = request.getHeader("Content-Type")?.substringBefore(';') ?: "application/octet-stream"
                val id = store.addFile(me, "${me.username}.png", type, bytes)
                me.avatarFileId = id
                ok(JsonPrimitive(id))
            }
            sub == "favorites" && m == "GET" -> ok(store.favorites(me))
            sub == "favorites" && m == "PUT" -> {
                val list = jsonBody(request).asJsonArray.map { store.favoriteFrom(it.asJsonObject) }
                me.favorites.clear()
                me.favorites += list
                ok(store.favorites(me))
            }
            sub == "favorites" && m == "DELETE" && arg != null -> {
                if (!me.favorites.removeIf { "${it.id}" == arg }) return error(404, "NotFound", "No favourite $arg")
                ok(store.favorites(me))
            }
            else -> error(404, "NotFound", "No such path: ${s.joinToString("/")} ($m)")
        }
    }

    private fun voicemessages(request: RecordedRequest, me: UcStore.Person, callId: String?, action: String?): MockResponse {
        val m = request.method
        if (callId == null) {
            return when (m) {
                "GET" -> ok(me.voicemails)
                "DELETE" -> {
                    me.voicemails.clear()
                    MockResponse().setResponseCode(204)
                }
                else -> error(405, "MethodNotAllowed", "$m on voicemessages")
            }
        }
        val vm = me.voicemails.firstOrNull { it["CallId"].asString == callId }
            ?: return error(404, "NotFound", "No voice message $callId")
        return when {
            m == "GET" && action == "download" ->
                MockResponse().setHeader("Content-Type", "audio/wav")
                    .setBody(Buffer().write(wav(vm["Seconds"].asInt, vm["CallId"].asInt)))
            m == "PUT" && action == "viewed" -> {
                val viewed = jsonBody(request).asBoolean
                vm.add("ViewedAt", UcStore.element(if (viewed) date(System.currentTimeMillis()) else null))
                vm.add("ViewedBy", UcStore.element(if (viewed) me.name else null))
                ok(vm)
            }
            m == "DELETE" && action == null -> remove(me.voicemails, callId)
            else -> error(404, "NotFound", "No such path: voicemessages/$callId/${action.orEmpty()} ($m)")
        }
    }

    /** A voice message's audio: a short tone (8 kHz, 16-bit mono PCM WAV), its pitch set by the call id. */
    private fun wav(seconds: Int, callId: Int): ByteArray {
        val rate = 8000
        val samples = rate * seconds.coerceIn(1, 10)
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        val hz = 330.0 + 55.0 * (callId % 6)
        for (i in 0 until samples) pcm.putShort((sin(2 * Math.PI * hz * i / rate) * 8000).toInt().toShort())
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        head.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        head.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        head.put("data".toByteArray()).putInt(samples * 2)
        return head.array() + pcm.array()
    }

    private fun remove(list: MutableList<JsonObject>, callId: String?): MockResponse =
        if (list.removeIf { it["CallId"].asString == callId }) MockResponse().setResponseCode(204)
        else error(404, "NotFound", "No entry $callId")

    private fun connector(request: RecordedRequest, s: List<String>): MockResponse {
        val me = caller(request)
        if (s[1].toIntOrNull() != me.userId) return error(403, "Forbidden", "The access token is not for user ${s[1]}")
        val url = request.requestUrl!!
        return when {
            s.size == 3 && s[2] == "clientcertificate" -> {
                val (bytes, thumbprint) = clientCertificate(url.queryParameter("pfxPassword").orEmpty())
                me.certificates += thumbprint
                MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))
            }
            s.size == 4 && s[2] == "clientcertificate" && s[3] == "check" ->
                ok(JsonPrimitive(me.certificates.any { it.equals(url.queryParameter("thumbprint"), true) }))
            else -> error(404, "NotFound", "No such path: ${s.joinToString("/")}")
        }
    }

    /** The tunnel's client certificate: the stand-ins' own key and certificate, in a PKCS12 container under [password]. */
    private fun clientCertificate(password: String): Pair<ByteArray, String> {
        val source = KeyStore.getInstance("PKCS12")
        val file = System.getProperty("stubs.keystore", "target/stubs/server.p12")
        FileInputStream(file).use { source.load(it, "changeit".toCharArray()) }
        val alias = source.aliases().nextElement()
        val chain = source.getCertificateChain(alias)
        val container = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        container.setKeyEntry("client", source.getKey(alias, "changeit".toCharArray()), password.toCharArray(), chain)
        val out = ByteArrayOutputStream().also { container.store(it, password.toCharArray()) }
        val thumbprint = MessageDigest.getInstance("SHA-1").digest(chain[0].encoded).joinToString("") { "%02X".format(it) }
        return out.toByteArray() to thumbprint
    }

    // ---- the company: employees, presence, phonebook, files

    private fun employees(request: RecordedRequest): MockResponse {
        caller(request)
        val url = request.requestUrl!!
        val index = url.queryParameter("paginationIndex")?.toLongOrNull() ?: 0
        val count = url.queryParameter("paginationCount")?.toLongOrNull() ?: 100
        val search = url.queryParameter("search").orEmpty()
        val found = store.people.filter {
            search.isBlank() || it.name.contains(search, true) || it.number.contains(search) || it.publicNumber.contains(search)
        }
        val max = Int.MAX_VALUE.toLong()
        val page = found.drop((index * count).coerceIn(0, max).toInt()).take(count.coerceIn(0, max).toInt())
        return ok(page.map(store::employee))
    }

    /** Presence of every employee whose presence changed after clientTimestamp (all of them for 0). */
    private fun presence(request: RecordedRequest): MockResponse {
        caller(request)
        val since = request.requestUrl!!.queryParameter("clientTimestamp")?.toLongOrNull() ?: 0
        val changed = store.people.filter { it.presenceChanged > since }.map(store::presence)
        return ok(obj("List" to changed, "ServerProcessRef" to store.processRef, "Timstamp" to System.currentTimeMillis()))
    }

    private fun phonebook(request: RecordedRequest): MockResponse {
        caller(request)
        val since = request.requestUrl!!.queryParameter("clientTimestamp")?.toLongOrNull() ?: 0
        val entries = if (store.seededAt > since) store.phonebook else emptyList()
        return ok(obj("GlobalPhonebookEntries" to entries, "RemovedGlobalPhonebookEntryReferenceIds" to emptyList<Long>(),
            "Timstamp" to System.currentTimeMillis()))
    }

    private fun file(request: RecordedRequest, id: String): MockResponse {
        val me = caller(request)
        val f = store.files[id] ?: return error(404, "NotFound", "No file $id")
        return when (request.method) {
            "GET" -> MockResponse().setHeader("Content-Type", f.contentType).setBody(Buffer().write(f.bytes))
            "DELETE" -> {
                if (f.ownerId != me.userId) return error(403, "Forbidden", "File $id is not the caller's")
                store.files.remove(id)
                store.people.filter { it.avatarFileId == id }.forEach { it.avatarFileId = null }
                ok(JsonPrimitive(id))
            }
            else -> error(405, "MethodNotAllowed", "${request.method} on files")
        }
    }

    // ---- helpers

    /** Host and port the app called the server by (its Host header; the listener's address without one). */
    private fun authority(request: RecordedRequest) =
        request.getHeader("Host") ?: request.requestUrl!!.let { "${it.host}:${it.port}" }

    private fun bearer(request: RecordedRequest) =
        request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    private fun jsonBody(request: RecordedRequest): JsonElement = try {
        JsonParser.parseString(request.body.readUtf8())
    } catch (e: Exception) {
        throw Answer(error(400, "BadRequest", "The body is no JSON: ${e.message}"))
    }.also { if (it.isJsonNull) throw Answer(error(400, "BadRequest", "The body is empty")) }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    fun jwt(claims: JsonObject): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val unsigned = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(gson.toJson(claims).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }
        return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.toByteArray()))
    }

    private fun ok(body: Any) = json(200, UcStore.element(body))

    private fun json(status: Int, body: JsonElement) = MockResponse().setStatus("HTTP/1.1 $status ${reason(status)}")
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    /** The server's error body (the app's ErrorResponse). */
    private fun error(status: Int, info: String, details: String) = json(
        status, obj(
            "HttpStatusCode" to status, "HttpStatusReasonPhrase" to reason(status), "ErrorInfo" to info,
            "ErrorDetails" to details, "SecurityErrorCode" to ""
        )
    )

    private fun reason(status: Int) = when (status) {
        200 -> "OK"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"
        405 -> "Method Not Allowed"; 422 -> "Unprocessable Entity"; 500 -> "Internal Server Error"; else -> "Error"
    }
}
