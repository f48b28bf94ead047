// The in-memory store of the UC server stand-in (UcServer): the people of stubs/data/people.json (shared with the
// grid stand-in, so chat user ids match) and the UC data of stubs/data/uc.json (tenant, version, sign-in settings,
// groups, phonebook, forwarding, favourites, call journal, voicemails, avatar files). Times in the seed are minutes
// before loading; the JSON it renders uses the server's "/Date(<ms since epoch>)/" form and its field names.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream

class UcStore(dataDir: File) {

    class Person(p: JsonObject, publicPrefix: String) {
        val userId = p["userId"].asInt
        val employeeId = p["employeeId"].asLong
        val siteId = p["siteId"].asInt
        val username: String = p["username"].asString
        val password: String = p["password"].asString
        val name: String = p["name"].asString
        val email: String = p["email"].asString
        val number: String = p["number"].asString
        val publicNumber = publicPrefix + number
        val mobile: String = p["mobile"].asString
        var chatUserId: String? = p["chatUserId"]?.asString
        /** Available, Busy or Offline as the line stands; Away and DoNotDisturb come from [presenceConfig]. */
        var presence: String = p["presence"].asString
        var presenceChanged = 0L
        var presenceConfig = JsonObject()
        var forwarding = JsonObject()
        var avatarFileId: String? = null
        val favorites = mutableListOf<Favorite>()
        val calls = mutableListOf<JsonObject>()
        val voicemails = mutableListOf<JsonObject>()
        /** Thumbprints of the client certificates handed out to this user for the cloud tunnel. */
        val certificates = mutableSetOf<String>()
    }

    class Favorite(
        val id: Int, val employeeId: Long?, val index: Int, val number: String, val label: String,
        val dialImmediately: Boolean, val directCall: Boolean
    )

    class StoredFile(val name: String, val contentType: String, val bytes: ByteArray, val ownerId: Int, val modified: Long)

    val seededAt = System.currentTimeMillis()
    val processRef = "uc-" + Tokens.randomHex(4)
    private val uc = JsonParser.parseString(File(dataDir, "uc.json").readText()).asJsonObject
    val tenant: JsonObject = uc["tenant"].asJsonObject
    val version: JsonObject = uc["version"].asJsonObject
    val signIn: JsonObject = uc["signIn"].asJsonObject
    val groups = uc["groups"].asJsonArray.map { it.asJsonObject }
    val phonebook = uc["phonebook"].asJsonArray.map { it.asJsonObject }
    val people: List<Person>
    val files = linkedMapOf<String, StoredFile>()
    /** The account the sign-in page is signed in with, as a browser would be (authorize answers for it). */
    var browserUser: String = signIn["BrowserUser"].asString
    private var lastId = 1000

    init {
        val seedPeople = JsonParser.parseString(File(dataDir, "people.json").readText()).asJsonObject["people"].asJsonArray
        people = seedPeople.map { Person(it.asJsonObject, tenant["PublicPrefix"].asString) }
        val forwarding = uc["forwarding"].asJsonObject
        for (p in people) {
            p.presenceChanged = seededAt
            p.presenceConfig = obj(
                "DoNotDisturb" to (p.presence == "DoNotDisturb"), "IsAway" to (p.presence == "Away"), "AwayText" to "",
                "LoginDeviceType" to 0
            )
            p.forwarding = forwarding["default"].deepCopy().asJsonObject
            forwarding[p.username]?.asJsonObject?.entrySet()?.forEach { (k, v) -> p.forwarding.add(k, v.deepCopy()) }
        }
        uc["avatars"].asJsonObject.entrySet().forEach { (username, path) ->
            val p = person(username)
            p.avatarFileId = addFile(p, File(path.asString).name, "image/png", File(dataDir, path.asString).readBytes())
        }
        uc["favorites"].asJsonArray.map { it.asJsonObject }.forEach { f ->
            val p = person(f["user"].asString)
            val e = f["employee"]?.let { person(it.asString) }
            p.favorites += Favorite(
                nextId(), e?.employeeId, p.favorites.size + 1, e?.number ?: f["number"].asString,
                e?.name ?: f["label"].asString, false, false
            )
        }
        uc["calls"].asJsonArray.map { it.asJsonObject }.forEach { c -> person(c["user"].asString).calls += call(c) }
        uc["voicemails"].asJsonArray.map { it.asJsonObject }.forEach { v ->
            person(v["user"].asString).voicemails += voicemail(v)
        }
    }

    fun person(username: String) = people.first { it.username == username }

    fun person(userId: Int) = people.first { it.userId == userId }

    fun nextId() = ++lastId

    fun addFile(owner: Person, name: String, contentType: String, bytes: ByteArray): String {
        val id = "img-${owner.userId}-${nextId()}"
        files[id] = StoredFile(name, contentType, bytes, owner.userId, System.currentTimeMillis())
        return id
    }

    /** Name, number (extension for colleagues) and canonical number of a call's other party. */
    private fun party(s: String): Triple<String, String, String> {
        people.firstOrNull { it.username == s }?.let { return Triple(it.name, it.number, it.publicNumber) }
        val name = phonebook.firstOrNull { it["DialNumber"].asString == s }?.get("Name")?.asString ?: ""
        return Triple(name, s, s)
    }

    private fun call(c: JsonObject): JsonObject {
        val me = person(c["user"].asString)
        val other = party(c["party"].asString)
        val incoming = c["direction"].asString == "in"
        val state = c["state"].asInt
        val start = seededAt - c["minutesAgo"].asLong * 60_000
        val group = c["to"]?.let { to -> groups.first { it["Name"].asString == to.asString } }
        val called = when {
            !incoming -> other.first to other.second
            group != null -> group["Name"].asString to group["Number"].asString
            else -> me.name to me.number
        }
        val answeredBy = c["answeredBy"]?.let { person(it.asString) } ?: me
        val connected = when {
            state != 0 -> "" to ""
            incoming -> answeredBy.name to answeredBy.number
            else -> other.first to other.second
        }
        return obj(
            "CallId" to c["callId"].asInt,
            "CallingName" to if (incoming) other.first else me.name, "CallingNumber" to if (incoming) other.second else me.number,
            "CalledName" to called.first, "CalledNumber" to called.second,
            "ConnectedName" to connected.first, "ConnectedNumber" to connected.second,
            "Direction" to if (incoming) 1 else 2, "State" to state, "Type" to 0,
            "StartTime" to date(start), "EndTime" to date(start + c["seconds"].asLong * 1000),
            "TenantId" to tenant["TenantId"].asInt, "UserId" to me.userId
        )
    }

    private fun voicemail(v: JsonObject): JsonObject {
        val me = person(v["user"].asString)
        val other = party(v["party"].asString)
        val callId = v["callId"].asInt
        val start = seededAt - v["minutesAgo"].asLong * 60_000
        val end = start + v["seconds"].asLong * 1000
        val transcript = v["transcript"]?.asString.orEmpty()
        val viewed = v["viewed"]?.asBoolean == true
        return obj(
            "CallId" to callId, "UserId" to me.userId, "GroupId" to 0, "FileId" to "vm-$callId", "MimeType" to "audio/wav",
            "Seconds" to v["seconds"].asInt, "LastModified" to date(end),
            "ViewedAt" to if (viewed) date(end + 60_000) else null, "ViewedBy" to if (viewed) me.name else null,
            "CallingNumber" to other.second, "CallingName" to other.first, "CallingNumberCanonical" to other.third,
            "CalledNumber" to me.number, "CalledName" to me.name, "CalledNumberCanonical" to me.publicNumber,
            "ConnectedNumber" to me.number, "ConnectedName" to me.name, "ConnectedNumberCanonical" to me.publicNumber,
            "StartTime" to date(start), "EndTime" to date(end),
            "Transcription" to if (transcript.isEmpty()) emptyList() else gzip(transcript),
            "TranscriptionId" to if (transcript.isEmpty()) null else "tr-$callId",
            "TranscriptionState" to if (transcript.isEmpty()) 0 else 2
        )
    }

    /** The presence status code: 0 offline, 1 available, 2 busy, 4 away, 5 do not disturb. */
    fun presenceStatus(p: Person): Int = when {
        p.presence == "Offline" -> 0
        flag(p.presenceConfig, "DoNotDisturb") -> 5
        flag(p.presenceConfig, "IsAway") -> 4
        p.presence == "Busy" -> 2
        else -> 1
    }

    fun presence(p: Person) = obj(
        "SiteId" to p.siteId, "EmployeeId" to p.employeeId,
        "Presence" to obj(
            "Status" to presenceStatus(p), "StatusText" to p.presenceConfig["AwayText"]?.takeIf { it.isJsonPrimitive }?.asString,
            "IsForwardingEnabled" to ((p.forwarding["Unconditional"] as? JsonObject)?.get("State")?.asInt ?: 0).let { it != 0 }
        )
    )

    /** AllEmployeeNumbers' NumberType as the app reads it: 0 office, 1 extension, 2 e-mail, any other (the mobile) a phone number. */
    fun employee(p: Person) = obj(
        "EmployeeId" to p.employeeId, "UserId" to p.userId, "SiteId" to p.siteId, "Name" to p.name, "Number" to p.number,
        "AllEmployeeNumbers" to listOf(
            obj("Number" to p.number, "NumberType" to 1), obj("Number" to p.publicNumber, "NumberType" to 0),
            obj("Number" to p.mobile, "NumberType" to 3), obj("Number" to p.email, "NumberType" to 2)
        ),
        "Bitmap" to p.avatarFileId?.let { id ->
            val f = files.getValue(id)
            obj("Compressed" to false, "FileId" to id, "FileName" to f.name, "LastModificationTimeUTC" to date(f.modified))
        },
        "ChatUserId" to p.chatUserId
    )

    fun numbers(p: Person) = listOf(
        obj("InternalNumber" to p.number, "PublicNumbers" to listOf(p.publicNumber), "Type" to 0, "Owner" to p.name)
    )

    fun groupsOf(p: Person) = groups.filter { g -> g["Members"].asJsonArray.any { it.asString == p.username } }
        .map { obj("GroupId" to it["GroupId"].asInt, "Name" to it["Name"].asString) }

    fun favorites(p: Person) = p.favorites.sortedBy { it.index }.map { f ->
        obj(
            "FavoriteId" to f.id,
            "Employee" to f.employeeId?.let { id -> people.firstOrNull { it.employeeId == id }?.let(::employee) },
            "Index" to f.index, "Number" to f.number, "Label" to f.label,
            "IsDialImmediatelyEnabled" to f.dialImmediately, "IsDirectCallEnabled" to f.directCall
        )
    }

    /** A favourite as the app sends it: FavoriteId 0 (or none) asks for a new one. */
    fun favoriteFrom(o: JsonObject) = Favorite(
        o["FavoriteId"]?.asInt?.takeIf { it > 0 } ?: nextId(),
        (o["Employee"] as? JsonObject)?.get("EmployeeId")?.asLong,
        o["Index"]?.asInt ?: 0, o["Number"]?.asString.orEmpty(), o["Label"]?.asString.orEmpty(),
        o["IsDialImmediatelyEnabled"]?.asBoolean == true, o["IsDirectCallEnabled"]?.asBoolean == true
    )

    fun profile(p: Person) = obj(
        "UserId" to p.userId, "Name" to p.name, "EmailAddress" to p.email, "UniquePrincipalName" to p.email,
        "Comment" to "", "IsLocked" to false, "MessagingSystem" to if (p.chatUserId != null) 1 else 0,
        "Tenant" to obj(
            "TenantId" to tenant["TenantId"].asInt, "SiteId" to p.siteId, "Name" to tenant["Name"].asString,
            "DomainName" to tenant["DomainName"].asString, "ResellerName" to tenant["ResellerName"].asString
        ),
        "FeatureProfile" to obj(
            "FeatureProfileId" to 1, "Name" to "Standard", "Description" to "", "EnabledFeatures" to emptyList<Int>()
        ),
        "ForwardingConfiguration" to p.forwarding,
        "CallConfiguration" to obj(
            "IsOwnNumberSuppressed" to false, "DefaultMediaEncryptionType" to 0, "IsRedialImmediatelyEnabled" to false,
            "IsSecondCallEnabled" to true, "LineKeyConfiguration" to emptyList<Any>(), "UserIntrusionNumbers" to emptyList<Any>()
        ),
        "CtiConfiguration" to obj("UseAsSystemPhone" to false, "IsDeliveryTo3pccEnabled" to false, "ControlledNumber" to ""),
        "Groups" to groupsOf(p), "Numbers" to numbers(p), "Location" to uc["location"], "Favorites" to favorites(p),
        "ChatConfiguration" to obj("ChatUserId" to p.chatUserId), "FaxConfiguration" to obj(),
        "PresenceConfiguration" to p.presenceConfig,
        "RemoteInquiryConfiguration" to obj("PIN" to "", "Enabled" to false, "UsePin" to false, "PinSet" to false),
        "EnabledPermissions" to uc["permissions"]
    )

    companion object {
        fun date(ms: Long) = "/Date($ms)/"

        fun flag(o: JsonObject, key: String) = o[key]?.takeIf { it.isJsonPrimitive }?.asBoolean == true

        /** A transcript as the server sends it: the gzip bytes of its UTF-8 text, one number (0..255) each. */
        fun gzip(text: String): List<Int> {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(text.toByteArray()) }
            return out.toByteArray().map { it.toInt() and 0xff }
        }

        fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, element(v)) } }

        fun element(v: Any?): JsonElement = when (v) {
            null -> JsonNull.INSTANCE
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Iterable<*> -> JsonArray().apply { v.forEach { add(element(it)) } }
            else -> error("no JSON for $v")
        }
    }
}
