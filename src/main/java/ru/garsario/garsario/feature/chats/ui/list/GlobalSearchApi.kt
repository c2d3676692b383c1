package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.serialization.json.JsonObject

import retrofit2.http.GET
import retrofit2.http.Query

// Retrofit-интерфейс глобального поиска по сообщениям; ответ — сырой JsonObject.
internal interface GlobalSearchApi {
    /**
     * Retrofit leaves out null category and cursor values instead of sending empty parameters.
     */
    @GET("chats/search-global")
    suspend fun search(
        @Query("q") q: String,
        @Query("category") category: String?,
        @Query("cursor") cursor: String?,
    ): JsonObject
}
