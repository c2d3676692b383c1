/*
 * Wraps UsersApi calls for the profile, settings, login, avatar, sessions, user search and contact
 * matching. Calls that return a changed user capture a profile session from AuthRepository, check
 * it, send its epoch with the request and hand the result to auth.setUser; when setUser returns
 * false they throw CancellationException. Session lists and public profiles are written to
 * JsonDiskCache after each fetch, so the saved* methods can return the last copy. mergeSettings
 * does the three-way merge used by updateSettings.
 */
package ru.garsario.garsario.feature.users.data

import java.io.File
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel

@Singleton
class UsersRepository @Inject constructor(private val api: UsersApi, private val auth: AuthRepository, private val disk: JsonDiskCache) {
    /**
     * The session is captured before the request, so a profile change made during the call makes
     * setUser return false and the result is not returned.
     */
    suspend fun updateProfile(data: JsonObject): UserModel { val session = auth.captureProfileSession(); auth.checkProfileSession(session); val u = api.updateProfile(data, RequestSessionEpoch(session.epoch)); if (!auth.setUser(u, session)) throw CancellationException("Profile session changed"); return u }
    suspend fun updateSettings(settings: JsonObject): UserModel = updateSettings(settings, auth.captureProfileSession())

    // Works against a session captured by the caller; the public overload
    // captures it immediately.
    internal suspend fun updateSettings(settings: JsonObject, session: AccountEnd): UserModel {
        auth.checkProfileSession(session)
        // The locally held settings act as the merge base; with no user the base is empty, so
        // every key in the patch counts as changed.
        val base = auth.state.value.user?.settingsObject ?: JsonObject(emptyMap())

        // Re-read the server settings and merge; if the read fails, send the patch as is.
        val serverSettings = try {
            api.me(RequestSessionEpoch(session.epoch)).settingsObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Rechecked after the network read, since the session may have changed while api.me was
        // running.
        auth.checkProfileSession(session)
        val merged = serverSettings?.let { mergeSettings(base, settings, it) } ?: settings
        val body = buildJsonObject { put("settings", merged) }
        val u = api.updateSettings(body, RequestSessionEpoch(session.epoch))
        if (!auth.setUser(u, session)) throw CancellationException("Profile session changed")
        return u
    }
    /**
     * No session is captured and the stored user is not replaced; only the two passwords are sent.
     */
    suspend fun changePassword(current: String, next: String) { api.changePassword(buildJsonObject { put("currentPassword", current); put("newPassword", next) }) }
    suspend fun changeLogin(login: String): UserModel { val session = auth.captureProfileSession(); auth.checkProfileSession(session); val u = api.changeLogin(buildJsonObject { put("login", login) }, RequestSessionEpoch(session.epoch)); if (!auth.setUser(u, session)) throw CancellationException("Profile session changed"); return u }
    /**
     * The part is always labelled image/jpeg under the form field "file", whatever the file's
     * extension.
     */
    suspend fun uploadAvatar(file: File): UserModel { val session = auth.captureProfileSession(); auth.checkProfileSession(session); val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/jpeg".toMediaType())); val u = api.uploadAvatar(part, RequestSessionEpoch(session.epoch)); if (!auth.setUser(u, session)) throw CancellationException("Profile session changed"); return u }
    /**
     * The fetched list overwrites the disk copy that savedSessions reads back.
     */
    suspend fun sessions(): List<JsonObject> = api.sessions().also { disk.writeObjects("sessions", it) }
    suspend fun savedSessions(): List<JsonObject>? = disk.readObjects("sessions")
    suspend fun revokeAllSessions() { api.revokeAllSessions() }
    suspend fun searchUsers(q: String): List<JsonObject> = api.search(q)
    /**
     * Each profile is cached under its own key, "user_" plus the id.
     */
    suspend fun publicProfile(id: String): JsonObject = api.publicProfile(id).also { disk.write(profileKey(id), it) }
    suspend fun savedPublicProfile(id: String): JsonObject? = disk.readObject(profileKey(id))
    private fun profileKey(id: String) = "user_$id"
    suspend fun matchContacts(phones: List<String>): List<JsonObject> = api.matchContacts(buildJsonObject { put("phones", JsonArray(phones.map { JsonPrimitive(it) })) })
}

private const val DISK_SESSIONS = "sessions"

/** Трёхсторонний merge настроек: ключ, который в моей копии отличается от base,
 *  побеждает `theirs`; ключ, удалённый у меня, удаляется и из результата. */
fun mergeSettings(base: JsonObject, mine: JsonObject, theirs: JsonObject): JsonObject {
    val out = theirs.toMutableMap()
    // Keys found only in theirs are never visited, so they pass through unchanged.
    for (k in base.keys + mine.keys) {
        val m = mine[k]
        // Example: base {a:1,b:2}, mine {a:1,c:3}, theirs {a:5,b:2}. Key a is unchanged in mine,
        // so theirs keeps 5; b was removed from mine and is dropped; c is new and is added. The
        // result is {a:5,c:3}.
        if (m != base[k]) {
            if (m == null) out.remove(k) else out[k] = m
        }
    }
    return JsonObject(out)
}
