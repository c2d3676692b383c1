/*
 * Retrofit declaration: open sends a POST to chats/self and returns the reply as a raw JSON
 * object.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.serialization.json.JsonObject

import retrofit2.http.POST
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

interface SelfChatApi {
    /**
     * The epoch is passed as a request tag only and is not part of the body.
     */
    @POST("chats/self")
    suspend fun open(@Tag session: RequestSessionEpoch): JsonObject
}
