/*
 * The Retrofit call that leaves a chat. It returns the raw JSON body so GroupLeaveAck can check
 * it.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

internal interface GroupLeaveApi {
    /**
     * The epoch is sent as a request tag, not as a path, header or body field.
     */
    @POST("chats/{chatId}/leave")
    suspend fun leave(
        @Path("chatId") chatId: String,
        @Tag session: RequestSessionEpoch,
    ): JsonObject
}
