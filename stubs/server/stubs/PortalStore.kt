// The in-memory store of the portal stand-in (PortalServer): the people of stubs/data/people.json (their e-mail address
// or user name, with their password, is the portal login) and the voicemail boxes and call recordings of
// stubs/data/portal.json. Times in the seed are minutes before loading; the portal gives dates as seconds since the epoch.
package stubs

import com.google.gson.JsonParser
import java.io.File

class PortalStore(dataDir: File) {

    class Person(val username: String, val email: String, val password: String)

    class Voicemail(
        val id: Int,
        val owner: String,
        val date: Long,
        val caller: String,
        val duration: Int,
        var isNew: Boolean,
        val profile: String,
        var transcript: String?,
    )

    class Recording(val id: String, val owner: String, val duration: Int)

    private val seed = JsonParser.parseString(File(dataDir, "portal.json").readText()).asJsonObject
    val scope: String = seed["scope"].asString
    val accessLifetimeSeconds = seed["accessLifetimeSeconds"].asInt
    val refreshLifetimeSeconds = seed["refreshLifetimeSeconds"].asInt
    val people = JsonParser.parseString(File(dataDir, "people.json").readText()).asJsonObject["people"].asJsonArray
        .map { it.asJsonObject.let { p -> Person(p["username"].asString, p["email"].asString, p["password"].asString) } }
    /** Every voicemail by id, all boxes together (ids are unique across the portal). */
    val voicemails = linkedMapOf<Int, Voicemail>()
    /** Every call recording by id (the file name, less its extension, that the call history gives). */
    val recordings = linkedMapOf<String, Recording>()

    init {
        val now = System.currentTimeMillis() / 1000
        for (v in seed["voicemails"].asJsonArray.map { it.asJsonObject }) {
            val owner = person(v["owner"].asString)?.username ?: error("portal.json: no person ${v["owner"]}")
            voicemails[v["id"].asInt] = Voicemail(
                v["id"].asInt, owner, now - v["minutesAgo"].asLong * 60, v["caller"].asString, v["duration"].asInt,
                v["new"].asBoolean, v["profile"].asString, v["transcript"]?.asString,
            )
        }
        for (r in seed["recordings"].asJsonArray.map { it.asJsonObject }) {
            val owner = person(r["owner"].asString)?.username ?: error("portal.json: no person ${r["owner"]}")
            recordings[r["id"].asString] = Recording(r["id"].asString, owner, r["duration"].asInt)
        }
    }

    /** The person who logs in as [login]: an e-mail address (any case) or a user name. */
    fun person(login: String?): Person? =
        people.firstOrNull { it.email.equals(login, ignoreCase = true) || it.username == login }

    /** The voicemails of [username], newest first. */
    fun box(username: String): List<Voicemail> = voicemails.values.filter { it.owner == username }.sortedByDescending { it.date }

    /** A new voicemail in [username]'s box, dated now and not yet heard. */
    fun add(username: String, caller: String, duration: Int, profile: String, transcript: String?): Voicemail {
        val id = (voicemails.keys.maxOrNull() ?: 7000) + 1
        return Voicemail(id, username, System.currentTimeMillis() / 1000, caller, duration, true, profile, transcript)
            .also { voicemails[id] = it }
    }
}
