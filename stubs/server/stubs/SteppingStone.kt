// Stands in for the stepping-stone token service (https://stepping-stone.example/, the app's SteppingStoneHelper):
// POST coligo/token with "Authorization: Bearer <UC token>" (the UC server stand-in's access token, or the UC token
// of single sign-on) answers a grid token for the chat user id the UC server holds for that user:
// {"access_token": "grid-<chatUserId>-<32 hex>", "token_type": "Bearer", "expires_in": 3600}. The grid stand-in
// checks it with Tokens.gridChatUserId.
package stubs

import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

object SteppingStone : StubService {

    const val HOST = "stepping-stone.example"
    private const val LIFETIME_SECONDS = 3600

    override fun dispatch(request: RecordedRequest, port: Int): MockResponse {
        if (request.requestUrl?.encodedPath != "/coligo/token") return answer(404, mapOf("error" to "not_found"))
        if (request.method != "POST") return answer(405, mapOf("error" to "method_not_allowed"))
        val ucToken = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val user = UcServer.userOf(ucToken)
            ?: return answer(401, mapOf("error" to "invalid_token", "error_description" to "Unknown or expired UC token"))
        val chatUserId = user.chatUserId
            ?: return answer(403, mapOf("error" to "no_chat_user", "error_description" to "The user has no chat user id"))
        val grid = Tokens.issue(Tokens.Kind.GRID, user.userId, chatUserId, LIFETIME_SECONDS * 1000L)
        return answer(200, mapOf("access_token" to grid.value, "token_type" to "Bearer", "expires_in" to LIFETIME_SECONDS))
    }

    private fun answer(status: Int, body: Map<String, Any>) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(Gson().toJson(body))
}
