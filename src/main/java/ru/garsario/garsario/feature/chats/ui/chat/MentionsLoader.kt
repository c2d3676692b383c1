/*
 * Fetches a chat's members on the IO dispatcher and parses the JSON into ChatMembers. It rejects a
 * reply that arrives after the session epoch changed or the access token is gone. It builds its
 * own copy of the shared Retrofit and OkHttp setup, so the other client settings carry over while
 * challenge handling and the call timeout differ.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.chats.data.ChatMembers

class MentionsLoader @Inject constructor(
    retrofit: Retrofit,
    private val tokens: TokenStorage,
) {
    /**
     * A separate client copy: no authentication-challenge handling, so an auth failure is not
     * retried here, and the whole call is capped at 8 s.
     */
    private val api: MentionsApi = retrofit.newBuilder()
        .client(
            (retrofit.callFactory() as OkHttpClient).newBuilder()
                .authenticator(Authenticator.NONE)
                .callTimeout(8, TimeUnit.SECONDS)
                .build(),
        )
        .build()
        .create(MentionsApi::class.java)

    /**
     * The same counter that load() snapshots; two reads that differ show that the session changed
     * between them.
     */
    fun epoch(): Long = tokens.sessionEpoch

    suspend fun load(chat: String): ChatMembers = withContext(Dispatchers.IO) {
        // Captured before the request so the post-response check can tell whether the session
        // changed meanwhile.
        val startedEpoch = tokens.sessionEpoch
        val response: JsonObject = api.members(
            chat,
            RequestSessionEpoch(startedEpoch),
        )
        // Reject the response if the session changed or ended while it was in flight.
        check(
            tokens.sessionEpoch == startedEpoch && tokens.accessToken() != null,
        ) { "stale members" }
        // A response without a members array fails rather than reading as an empty list.
        check(response["members"] is JsonArray) { "invalid members" }
        // Parsing runs only after both checks pass; either failing throws IllegalStateException to
        // the caller.
        ChatMembers.fromJson(response)
    }
}
