/*
 * Declares the Retrofit calls for one moderation section: the section path segment selects the
 * content type, pending items come back as raw JSON objects, and approve or reject are POSTs with
 * no body.
 */
package ru.garsario.garsario.feature.moderation.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * API модерации.
 * Решение — `/:id/approve|reject` без тела.
 */
interface ModerationApi {

    @GET("{section}/pending-moderation")
    suspend fun pending(@Path("section") section: String): List<JsonObject>

    @POST("{section}/{id}/approve")
    suspend fun approve(@Path("section") section: String, @Path("id") id: String)

    @POST("{section}/{id}/reject")
    suspend fun reject(@Path("section") section: String, @Path("id") id: String)
}
