/*
 * Retrofit endpoint returning the signed-in user's contact alias snapshot as raw JSON.
 */
package ru.garsario.garsario.feature.contacts.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET

interface PhoneContactAliasesApi {
    @GET("users/me/contact-aliases")
    suspend fun snapshot(): JsonObject
}
