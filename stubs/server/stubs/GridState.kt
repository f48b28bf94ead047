// State of the grid platform stand-in (see GridServer.kt): the people of stubs/data/people.json and the seed in
// stubs/data/grid.json, held in memory, with the views (JSON shapes) that the app's channel classes and mappers read.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Holds the in-memory state built once from the seed and people JSON trees and a data directory:
 * users with their settings, avatar bytes, reach state and devices, roster and phonebook groups
 * (shared ones plus a private and favorites group per user), rooms with seeded messages and read
 * markers, call history, conversations, drive files, queues and sites. Seeded times are minute
 * offsets counted back from the moment of construction. All ids made by nextId share one counter,
 * so event and message ids run in one sequence. The view methods turn this state into nested maps
 * for JSON output, and insertion-ordered maps keep the output order. Groups and contacts in these
 * views are limited to those with no owner or owned by the viewer, and load reads both files from
 * the directory in the stubs.data system property, or stubs/data if it is unset.
 */
internal val JSON = ObjectMapper()

internal fun JsonNode?.str(key: String): String? = this?.get(key)?.takeUnless { it.isNull }?.asText()

internal fun JsonNode?.strings(key: String): List<String> = this?.get(key)?.map { it.asText() } ?: emptyList()

/** Time as the app writes it (TimeConversionHelper): ISO, UTC, six fraction digits. */
internal fun isoTime(at: Instant): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC).format(at)

class GridState(seed: JsonNode, people: JsonNode, dataDir: File) {

    class Reach(statuses: List<String>, var active: String?) {
        val statuses = statuses.toMutableList()
        var manual = false
        val overrides = linkedMapOf<String, Any?>()
        var devices: List<String>? = null
        val forwards = linkedMapOf<String, String>()
    }

    class User(p: JsonNode, seed: JsonNode, val reach: Reach, dataDir: File) {
        val id: String = p.str("chatUserId")!!
        val username: String = p.str("username")!!
        val password: String = p.str("password")!!
        val name: String = p.str("name")!!
        val email: String = p.str("email")!!
        val extension: String = p.str("number")!!
        val mobile: String = p.str("mobile") ?: ""
        var presence = when (p.str("presence")?.lowercase()) {
            "away" -> "away"; "busy" -> "busy"; "offline" -> "offline"; else -> "online"
        }
        var subStatus = ""
        var presenceMessage = ""
        var presenceChange: String = isoTime(Instant.now())
        val settings = linkedMapOf<String, String>()
        val msubLinks = linkedMapOf<String, Map<String, String>>()
        var avatar: Pair<String, ByteArray>? = null
        var profileEmail = JSON.writeValueAsString(listOf(mapOf("value" to email, "label" to "private")))
        var profilePhone = JSON.writeValueAsString(listOf(mapOf("value" to mobile, "label" to "mobile_private")))
        val calls = mutableListOf<Map<String, Any?>>()
        var missedCalls = 0
        val devices = linkedMapOf<String, String>()
        val conversations = linkedMapOf<String, Conversation>()
        var sip: Map<String, String>? = null
        var sipRegistered = false

        init {
            val first = name.substringBefore(' ')
            seed["settings"].fields().forEach { (k, v) -> settings[k] = v.asText() }
            settings += mapOf("firstname" to first, "lastname" to name.substringAfter(' ', ""), "displayname" to name,
                "identity" to email, "extension" to extension, "job_title" to (seed["jobTitles"].str(id) ?: ""),
                "areacode" to seed["company"].str("areacode")!!, "country_id" to seed["company"].str("country_id")!!)
            val picture = File(dataDir, "avatars/$username.png")
            if (picture.isFile) avatar = "$id.png" to picture.readBytes()
            settings["avatar"] = avatar?.first ?: ""
        }
    }

    class Group(val id: String, var name: String, val type: String, val owner: String?, var order: Int) {
        val members = linkedSetOf<String>()
    }

    class Contact(val id: String, val owner: String?, val userId: String?, val data: LinkedHashMap<String, String>)

    class Member(var role: String, var status: String, val since: String)

    class Msg(val id: String, val localId: String, val from: String, val createdAt: String, val type: String, var data: JsonNode?) {
        val flags = mutableListOf<String>()
        var status = "sent"
    }

    class Room(val id: String, val type: String, var name: String?) {
        val members = linkedMapOf<String, Member>()
        val messages = mutableListOf<Msg>()
        val lastRead = hashMapOf<String, String>()
        val favorite = hashMapOf<String, Boolean>()
        val files = linkedSetOf<String>()
    }

    class Queue(q: JsonNode) {
        val id: String = q.str("id")!!
        val name: String = q.str("name")!!
        val extension: String = q.str("extension")!!
        val strategy: JsonNode = q["strategy"]
        val assigned = q.strings("assigned")
        val agents = q.strings("agents").toCollection(linkedSetOf())
        var connected = q["connected"].asInt()
        val dropped = q["dropped"].asInt()
        val callers = q["callers"].map {
            linkedMapOf("call_time" to Instant.now().minusSeconds(60L * it["minutesAgo"].asLong()).epochSecond,
                "display_name" to it.str("display_name"), "caller_id" to it.str("caller_id"), "caller_state" to "waiting",
                "channel_uuid" to UUID.randomUUID().toString())
        }.toMutableList()
    }

    class Site(s: JsonNode) {
        val id: String = s.str("id")!!
        val name: String = s.str("name")!!
        val number: String = s.str("number")!!
        val scheduled: String = s.str("active")!!
        val plans: JsonNode = s["timeplans"]
        val holidays: JsonNode = s["holidays"]
        var override: String? = null
    }

    class Conversation(val id: String, var summary: String?) {
        val events = mutableListOf<Map<String, Any?>>()
    }

    class Leg(val channelUuid: String, val sessionId: String, val owner: String, var state: String,
              val caller: Map<String, Any?>, val callee: Map<String, Any?>, var device: String?) {
        val start = Instant.now().epochSecond
        var heldBy: String? = null
        var recording: String? = null
        var answered = false
    }

    class DriveFile(val id: String, val owner: String, var name: String, var type: String, var bytes: ByteArray?)

    class Subscription(val user: String, val device: String?, val service: String?, val token: String?, val vendor: String?)

    private var counter = 0
    fun nextId(prefix: String) = "$prefix-${++counter}"

    val company: JsonNode = seed["company"]
    val users = linkedMapOf<String, User>()
    val rosterGroups = linkedMapOf<String, Group>()
    val nonUserExtensions: JsonNode = seed["extensions"]
    val phonebookGroups = linkedMapOf<String, Group>()
    val contacts = linkedMapOf<String, Contact>()
    val rooms = linkedMapOf<String, Room>()
    val queues = seed["queues"].map { Queue(it) }
    val sites = seed["sites"].map { Site(it) }
    val legs = linkedMapOf<String, Leg>()
    val files = linkedMapOf<String, DriveFile>()
    /** Upload and download tokens of drive and avatar links: token to file id (or user id for avatars). */
    val linkTokens = hashMapOf<String, String>()
    val subscriptions = mutableListOf<Subscription>()

    init {
        val reach = seed["reach"]
        for (p in people["people"]) {
            val u = User(p, seed, Reach(reach.strings("statuses"), reach.str("active")), dataDir)
            users[u.id] = u
            seed["devices"][u.id]?.fields()?.forEach { (id, type) -> u.devices[id] = type.asText() }
        }
        rosterGroups["g-online"] = Group("g-online", "Online", "online", null, 0)
        rosterGroups["g-all"] = Group("g-all", people.str("company") ?: company.str("name")!!, "company", null, 1)
            .apply { members += users.keys }
        for (g in seed["rosterGroups"]) rosterGroups[g.str("id")!!] = Group(g.str("id")!!, g.str("name")!!, "group", null,
            rosterGroups.size).apply { members += g.strings("members") }
        phonebookGroups["pb-shared"] = Group("pb-shared", "Company phonebook", "system_public", null, 0)
        for (u in users.values) {
            rosterGroups["fav-${u.id}"] = Group("fav-${u.id}", "Favorites", "favorite", u.id, rosterGroups.size)
                .apply { members += seed["favorites"].strings(u.id) }
            phonebookGroups["pb-private-${u.id}"] = Group("pb-private-${u.id}", "Personal", "system_private", u.id, 1)
            phonebookGroups["pb-fav-${u.id}"] = Group("pb-fav-${u.id}", "Favorites", "favorite", u.id, 2)
        }
        for (c in seed["phonebook"]) {
            val owner = c.str("owner")
            val data = linkedMapOf<String, String>()
            listOf("first_name", "last_name", "phoneNumber", "company_name").forEach { k -> c.str(k)?.let { data[k] = it } }
            contacts[c.str("id")!!] = Contact(c.str("id")!!, owner, null, data)
            phonebookGroups[if (owner == null) "pb-shared" else "pb-private-$owner"]!!.members += c.str("id")!!
        }
        val now = Instant.now()
        for (r in seed["rooms"]) {
            val room = Room(r.str("id")!!, r.str("type")!!, r.str("name"))
            val since = isoTime(now.minusSeconds(86400))
            for (m in r.strings("members")) room.members[m] = Member(if (m == r.str("admin")) "admin" else "member", "present", since)
            for (m in r["messages"]) room.messages += Msg(nextId("m"), UUID.randomUUID().toString(), m.str("from")!!,
                isoTime(now.minusSeconds(60L * m["minutesAgo"].asLong())), "text", JSON.createObjectNode().put("text", m.str("text")))
            r["read"]?.fields()?.forEach { (u, n) -> if (n.asInt() > 0) room.lastRead[u] = room.messages[n.asInt() - 1].id }
            rooms[room.id] = room
        }
        for (c in seed["calls"]) {
            val u = users[c.str("user")]!!
            val other = users[c.str("other")]
            val at = now.minusSeconds(60L * c["minutesAgo"].asLong())
            u.calls += callRecord(u, other?.extension ?: c.str("other")!!, other?.name, c.str("direction")!!, at, c["duration"]?.asLong() ?: 0,
                seed = c)
            if (c.str("direction") == "missed") u.missedCalls++
        }
        seed["shomi"].fields().forEach { (userId, list) ->
            for (c in list) {
                val conv = Conversation(c.str("id")!!, c.str("summary"))
                for (e in c["events"]) conv.events += dialoxEvent(e.str("as")!!, "text", mapOf("message" to e.str("text")),
                    now.minusSeconds(60L * e["minutesAgo"].asLong()))
                conv.summary?.let { conv.events += summaryEvent(it, now.minusSeconds(60L * c["minutesAgo"].asLong())) }
                users[userId]!!.conversations[conv.id] = conv
            }
        }
        for (f in seed["drive"]) files[f.str("id")!!] = DriveFile(f.str("id")!!, f.str("owner")!!, f.str("name")!!,
            f.str("type")!!, f.str("content")!!.toByteArray())
    }

    fun user(idOrLogin: String?): User? = users[idOrLogin] ?: users.values.firstOrNull {
        it.email.equals(idOrLogin, true) || it.username.equals(idOrLogin, true) || it.extension == idOrLogin
    }

    // ---- Roster (Summa.Contact.Api.Roster.Coligo) ----

    fun rosterUser(u: User) = linkedMapOf("user_id" to u.id, "displayname" to u.name, "email" to u.email,
        "companyname" to company.str("name"), "identity" to u.email, "avatar" to (u.settings["avatar"] ?: ""),
        "extension" to u.extension, "job_title" to (u.settings["job_title"] ?: ""), "presence_code" to u.presence,
        "presence_sub_status" to u.subStatus, "presence_message" to u.presenceMessage, "presence_change" to u.presenceChange,
        "call_activity" to if (legs.values.any { it.owner == u.id }) "in_call" else "idle", "presence_activity" to "",
        "meeting_code" to "", "is_new" to "false")

    fun visibleGroups(all: Map<String, Group>, viewer: String) = all.values.filter { it.owner == null || it.owner == viewer }

    fun groupView(g: Group) = linkedMapOf("group_id" to g.id, "name" to g.name, "order" to g.order.toString(), "type" to g.type)
        .also { m -> g.owner?.let { m["owner_id"] = it } }

    fun rosterFull(viewer: User): Map<String, Any?> {
        val others = users.values.filter { it.id != viewer.id }
        val groups = visibleGroups(rosterGroups, viewer.id)
        return linkedMapOf(
            "users" to others.associate { it.id to rosterUser(it) },
            "groups" to groups.associate { it.id to groupView(it) },
            "members" to groups.flatMap { g -> g.members.filter { it != viewer.id }.map { g.id to it } }
                .associate { (g, u) -> g + u to mapOf("user_id" to u, "group_id" to g) },
            "non_user_extensions" to nonUserExtensions.associate { it.str("id")!! to mapOf("extension" to it.str("extension"),
                "extension_id" to it.str("id"), "extension_type" to it.str("type"), "displayname" to it.str("name"),
                "roster_type" to "extension") })
    }

    fun myPresence(u: User) = linkedMapOf("presence_code" to u.presence, "presence_message" to u.presenceMessage,
        "presence_sub_status" to u.subStatus)

    // ---- Phonebook (Summa.Contact.Api.Phonebook) ----

    fun contactView(c: Contact) = linkedMapOf<String, Any?>("contact_id" to c.id,
        "main_group_id" to if (c.owner == null) "pb-shared" else "pb-private-${c.owner}",
        "data" to c.data + ("numbers" to listOfNotNull(c.data["phoneNumber"]?.let { mapOf("number" to it) })))
        .also { m -> c.userId?.let { m["user_id"] = it } }

    fun phonebookFull(viewer: User): Map<String, Any?> {
        val groups = visibleGroups(phonebookGroups, viewer.id)
        return linkedMapOf(
            "groups" to groups.associate { it.id to groupView(it) },
            "members" to groups.flatMap { g -> g.members.map { g.id to it } }
                .associate { (g, c) -> g + c to mapOf("contact_id" to c, "group_id" to g) },
            "contacts" to contacts.values.filter { it.owner == null || it.owner == viewer.id }.associate { it.id to contactView(it) })
    }

    // ---- Chat (Summa.Meeting.Api.Manage / Room) ----

    fun messageView(m: Msg): Map<String, Any?> {
        val data = linkedMapOf<String, Any?>("local_id" to m.localId, "message_type" to m.type)
        m.data?.let { data["message_data"] = it }
        return linkedMapOf("id" to m.id, "to" to "*", "from" to m.from, "status" to m.status, "flags" to m.flags,
            "created_at" to m.createdAt, "content" to mapOf("type" to "message", "data" to data))
    }

    fun lastMessageView(m: Msg) = linkedMapOf("message_id" to m.id, "from" to m.from, "created_at" to m.createdAt,
        "flags" to m.flags, "content" to (messageView(m)["content"]))

    fun unread(room: Room, userId: String): Int {
        val read = room.messages.indexOfFirst { it.id == room.lastRead[userId] }
        return room.messages.drop(read + 1).count { it.from != userId && it.data != null }
    }

    fun memberView(id: String, m: Member) = linkedMapOf("user_id" to id, "role" to m.role, "status" to m.status)

    fun roomView(room: Room, userId: String): Map<String, Any?> {
        val me = room.members[userId]!!
        val view = linkedMapOf("type" to room.type, "role" to me.role, "present_from" to me.since,
            "members" to room.members.mapValues { (id, m) -> memberView(id, m) },
            "meta" to (room.name?.let { mapOf("name" to it) } ?: emptyMap()),
            "properties" to mapOf("favorite" to (room.favorite[userId] ?: false), "mute" to false),
            "unread_messages" to unread(room, userId))
        room.lastRead[userId]?.let { view["last_read_message_id"] = it }
        room.messages.lastOrNull()?.let { view["last_message"] = lastMessageView(it) }
        return view
    }

    fun roomsOf(userId: String) = rooms.values.filter { it.members[userId]?.status == "present" }

    // ---- Call history (Summa.Pbx.Api.CallHistory) ----

    /** A call history record; a [seed] call may carry its transcription and the id of its recording at the portal. */
    fun callRecord(u: User, other: String, otherName: String?, direction: String, at: Instant, seconds: Long,
                   session: String = UUID.randomUUID().toString(), seed: JsonNode? = null): Map<String, Any?> {
        val out = direction == "outgoing"
        val name = otherName ?: contacts.values.firstOrNull { (it.owner == null || it.owner == u.id) && it.data["phoneNumber"] == other }
            ?.let { "${it.data["first_name"]} ${it.data["last_name"]}" }
        return linkedMapOf("session_id" to session, "direction" to direction, "missed" to (direction == "missed").toString(),
            "caller" to if (out) u.extension else other, "callee" to if (out) other else u.extension,
            "remote_identity" to other, "other_party" to (name ?: other), "name" to (name ?: ""),
            "start_time" to isoTime(at), "end_time" to isoTime(at.plusSeconds(seconds + 5)), "duration" to seconds.toString(),
            "answered_user" to if (seconds > 0) (if (out) other else u.extension) else "", "ctype" to "normal",
            "cause" to if (seconds > 0) "normal_clearing" else "no_answer", "anonymous" to "false")
            .also { m -> seed.str("transcription")?.let { m["transcription"] = it }
                seed.str("recording")?.let { m["recording"] = "recordings/$it.wav" } }
    }

    // ---- Reach (Summa.Reach.Api) ----

    fun reachView(u: User) = linkedMapOf("active_status" to u.reach.active, "available_statuses" to u.reach.statuses,
        "manual_override" to u.reach.manual, "overrides" to u.reach.overrides,
        "device_override" to u.reach.devices?.joinToString(","), "forwards" to u.reach.forwards)

    // ---- Alerter (Summa.Switch.Api.Alerter) ----

    fun party(u: User?, number: String) = linkedMapOf("display_name" to (u?.name ?: number), "internal" to (u?.extension ?: ""),
        "carrier_provided" to number, "user_provided" to number, "prefix" to "", "privacy" to "false", "avatar" to (u?.settings?.get("avatar") ?: ""))

    fun legView(l: Leg) = linkedMapOf("start" to l.start, "ctype" to "normal", "state" to l.state, "session_id" to l.sessionId,
        "channel_uuid" to l.channelUuid, "call-id" to l.sessionId, "phx_ref" to l.channelUuid, "device" to (l.device ?: ""),
        "display_name" to ((if (l.caller["internal"] == users[l.owner]?.extension) l.callee else l.caller)["display_name"]),
        "active_uri" to "sip:${l.callee["carrier_provided"]}@$SIP_DOMAIN", "caller" to l.caller, "callee" to l.callee,
        "recording" to (l.recording ?: ""), "eavesdrop" to "false", "gateway" to "")
        .also { m -> l.heldBy?.let { m["held_by"] = it } }

    fun callsView(legs: Collection<Leg>) = legs.groupBy { it.sessionId }.mapValues { (_, ls) -> mapOf("metas" to ls.map { legView(it) }) }

    // ---- Queues, time plans, installation ----

    fun queueFull(): Map<String, Any?> = linkedMapOf(
        "queue_queues" to mapOf(company.str("name") to queues.associate { q -> q.id to linkedMapOf("status" to "open",
            "queue_id" to q.id, "name" to q.name, "strategy" to q.strategy,
            "calls_counter" to mapOf("connected" to q.connected, "dropped" to q.dropped), "extension" to q.extension,
            "agents" to q.agents.toList(), "open_queue" to 1, "actual_time" to Instant.now().epochSecond, "all_assigned" to q.assigned) }),
        "queue_agents" to queues.associate { q -> q.id to q.assigned.associateWith { ext ->
            mapOf("status" to if (ext in q.agents) "logged_in" else "logged_out", "agent_id" to ext, "queue_id" to q.id) } },
        "queue_callers" to queues.associate { q -> q.id to q.callers.mapIndexed { i, c ->
            c["channel_uuid"] as String to (c + mapOf("position" to i + 1, "queue_id" to q.id, "account_id" to q.id,
                "actual_time" to Instant.now().epochSecond)) }.toMap() })

    fun sitesView() = mapOf("sites" to sites.associate { s ->
        val active = s.override ?: s.scheduled
        s.id to linkedMapOf("name" to s.name, "number" to s.number, "active_timeplan" to mapOf("name" to active,
            "description" to s.plans.plus(s.holidays).firstOrNull { it.str("name") == active }.str("description"),
            "type" to if (s.override != null) "permanent" else "scheduled"), "timeplans" to s.plans, "timeplan_holidays" to s.holidays)
    })

    fun installView(u: User) = mapOf("links" to u.msubLinks, "msubs" to listOfNotNull(u.mobile.takeIf { it.isNotEmpty() }))

    // ---- Shomi (Summa.Pbx.Api.Dialox) ----

    fun dialoxEvent(asWho: String, type: String, payload: Map<String, Any?>, at: Instant = Instant.now()) =
        linkedMapOf("as" to asWho, "id" to nextId("e"), "time" to isoTime(at), "type" to type, "visibility" to "user",
            "metadata" to emptyMap<String, Any>(), "payload" to payload)

    fun summaryEvent(text: String, at: Instant = Instant.now()) = dialoxEvent("bot", "template",
        mapOf("class" to "summary", "card" to mapOf("title" to "Call summary", "subtitle" to text)), at)

    fun conversationMeta(c: Conversation): Map<String, Any?> {
        val last = c.events.lastOrNull()
        return linkedMapOf("g" to c.id, "inserted_at" to c.events.firstOrNull()?.get("time"),
            "last_message" to ((last?.get("payload") as? Map<*, *>)?.let { it["message"] ?: it["text"] }),
            "last_message_date" to last?.get("time"), "locale" to "en", "operator_present" to false,
            "read_until" to last?.get("time"), "unread_message_count" to 0)
    }

    companion object {
        /** Domain of the SIP URIs of desk-phone calls (the app's AlerterManager.SERVER_ADDRESS host). */
        const val SIP_DOMAIN = "voip.example"

        fun load(): GridState {
            val dir = File(System.getProperty("stubs.data", "stubs/data"))
            return GridState(JSON.readTree(File(dir, "grid.json")), JSON.readTree(File(dir, "people.json")), dir)
        }
    }
}
