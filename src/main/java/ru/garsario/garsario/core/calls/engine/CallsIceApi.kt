/*
 * Declares a suspending Retrofit GET to calls/ice that returns untyped JSON.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.serialization.json.JsonElement

import retrofit2.http.GET

interface CallsIceApi {
    @GET("calls/ice")
    suspend fun ice(): JsonElement
}
