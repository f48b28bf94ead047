// Shared registry of the tokens that the stand-in servers hand out (the UC server's access and refresh tokens, the
// sign-in service's codes and tokens, the UC token that single sign-on hands out, the SIP register ids and the
// stepping stone's grid tokens), so that one stand-in can check a token that another one issued.
// Shapes: "<prefix>-<subject>-<32 hex>", e.g. "uca-1-…" (UC access, subject = user id), "ucr-1-…" (UC refresh),
// "sip-201-…" (SIP register id, subject = extension), "grid-<chat user id>-…" (grid token, subject = chat user id, a UUID as the grid client requires);
// the sign-in service's access/id tokens and the UC token of single sign-on are JWT-shaped (see UcServer.jwt).
// A token counts only while it stands here, unrevoked and unexpired.
package stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object Tokens {

    enum class Kind(val prefix: String) {
        UC_ACCESS("uca"), UC_REFRESH("ucr"), SSO_CODE("code"), IDP_ACCESS("ida"), IDP_REFRESH("idr"),
        SSO_UC("ucs"), SIP("sip"), GRID("grid")
    }

    class Token(
        val value: String,
        val kind: Kind,
        val userId: Int,
        val subject: String,
        @Volatile var expiresAt: Long,
        val data: Map<String, String>
    ) {
        val expired: Boolean get() = System.currentTimeMillis() >= expiresAt
    }

    private val random = SecureRandom()
    private val issued = ConcurrentHashMap<String, Token>()

    fun randomHex(bytes: Int = 16): String {
        val b = ByteArray(bytes).also { random.nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }
    }

    fun issue(
        kind: Kind,
        userId: Int,
        subject: String,
        lifetimeMs: Long,
        value: String = "${kind.prefix}-$subject-${randomHex()}",
        data: Map<String, String> = emptyMap()
    ): Token = Token(value, kind, userId, subject, System.currentTimeMillis() + lifetimeMs, data).also { issued[value] = it }

    /** The token as issued, expired or not; null when it was never issued (or was revoked) as one of [kinds]. */
    fun find(value: String?, vararg kinds: Kind): Token? = value?.let { issued[it] }?.takeIf { it.kind in kinds }

    /** The token when it was issued as one of [kinds] and has not expired. */
    fun valid(value: String?, vararg kinds: Kind): Token? = find(value, *kinds)?.takeUnless { it.expired }

    fun revoke(value: String?) {
        value?.let { issued.remove(it) }
    }

    /** Lets every token of [kind] issued to [userId] run out now (e.g. to make the app refresh its session). */
    fun expire(kind: Kind, userId: Int) {
        issued.values.filter { it.kind == kind && it.userId == userId }.forEach { it.expiresAt = 0 }
    }

    fun clear() = issued.clear()

    /** The chat user id a grid token was issued for, or null when the token is unknown or has expired. */
    fun gridChatUserId(token: String?): String? = valid(token, Kind.GRID)?.subject

    /** The UC user id a SIP register id was issued for, or null when it is unknown or has expired. */
    fun sipUserId(registerId: String?): Int? = valid(registerId, Kind.SIP)?.userId
}
