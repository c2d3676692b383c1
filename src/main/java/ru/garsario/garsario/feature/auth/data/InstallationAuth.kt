/*
 * Turns the stored bearer token into an installation session bound to the confirmed owner.
 * installationSid reads the JWT payload, requires sub to equal the owner and returns sid, or null
 * on any failure. captureInstallation checks that the user is still authenticated as the confirmed
 * owner in the confirmed login epoch. It then requires the stored, confirmed and any preceding
 * bearer to share that sid.
 */
package ru.garsario.garsario.feature.auth.data

import java.util.Base64
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.update.InstallationSession

fun installationSid(bearer: String, owner: String): String? = runCatching {
    // Any failed check or decode error yields null through runCatching.
    require(bearer.length in 1..8192 && bearer.none { it == '\r' || it == '\n' })
    val parts = bearer.split('.')
    require(parts.size == 3)
    // Only the middle segment is decoded, using the URL-safe alphabet; padding is optional for
    // this decoder.
    val bytes = Base64.getUrlDecoder().decode(parts[1])
    require(bytes.size <= 4096)
    val claims = Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject
    // The comparison is between JSON primitives, so a numeric sub 42 does not match owner "42":
    // the string flag must agree as well.
    require(claims["sub"] == JsonPrimitive(owner))
    val sid = checkNotNull(claims["sid"] as? JsonPrimitive) { "sid" }
    // Only a string sid of 1 to 191 URL-safe characters is accepted.
    require(sid.isString && sid.content.matches(Regex("[A-Za-z0-9_-]{1,191}")))
    sid.content
}.getOrNull()

fun AuthRepository.captureInstallation(tokens: TokenStorage): InstallationSession? {
    // Confirmation, auth state and token snapshot are read while holding the tokens monitor, so
    // they form one view against anything else that locks the same object.
    synchronized(tokens) {
        val confirmed = confirmation.value ?: return null
        val account = state.value
        val stored = tokens.snapshot()
        // Null unless the user is still authenticated as the confirmed owner under the same login
        // epoch.
        if (
            account.status != AuthStatus.Authenticated ||
            account.user?.id != confirmed.ownerId ||
            stored.epoch != confirmed.loginEpoch
        ) return null
        val bearer = stored.access ?: return null
        return runCatching {
            val sid = requireNotNull(installationSid(bearer, confirmed.ownerId))
            // The current, confirmed and any preceding bearer must all carry the same sid.
            require(sid == requireNotNull(installationSid(confirmed.confirmedBearer, confirmed.ownerId)))
            confirmed.precedingBearer?.let {
                require(sid == requireNotNull(installationSid(it, confirmed.ownerId)))
            }
            InstallationSession(
                "heon-installation077-owner-sid-v1:${JsonArray(listOf(
                    JsonPrimitive(confirmed.ownerId), JsonPrimitive(sid)
                ))}",
                confirmed.loginEpoch,
                confirmed.revision,
                bearer,
            )
        }.getOrNull()
    }
}
