/*
 * Describes one installation report and turns it into the JSON body that the journal stores and
 * sends. body() validates every field first and then always builds the same key set. That lets
 * InstallationJournal rebuild a snapshot from stored JSON and compare the result with body()
 * exactly. sequence is set per report by the journal through copy.
 */
package ru.garsario.garsario.core.update

import java.util.UUID

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * versionName must be two to four dot-separated groups of 1 to 5 digits, for example 1.2.3.
 * osVersion is 1 to 32 letters, digits, dots, underscores or hyphens, and channel is site,
 * development or unknown.
 */
data class InstallationSnapshot(
    val installationId: String,
    val sequence: Long,
    val versionName: String?,
    val versionCode: Int?,
    val channel: String,
    val osVersion: String?,
    val permissions: InstallationPermissions = InstallationPermissions(),
) {
    /**
     * Throws IllegalArgumentException on any invalid field; versionName and versionCode must be
     * both set or both null.
     */
    fun body(): JsonObject {
        // The id must be a canonical version-4, RFC 4122 variant UUID; the string round trip
        // rejects uppercase or non-canonical forms.
        permissions.validate(); val id = UUID.fromString(installationId); require(id.toString() == installationId && id.version() == 4 && id.variant() == 2)
        // sequence must stay below 2^53 so it survives a round trip through a JSON number
        require(sequence in 1..9_007_199_254_740_991L && (versionName == null) == (versionCode == null) && versionName?.matches(Regex("""[0-9]{1,5}(\.[0-9]{1,5}){1,3}""")) != false && versionCode?.let { it > 0 } != false && channel in setOf("site", "development", "unknown") && osVersion?.matches(Regex("""[0-9A-Za-z._-]{1,32}""")) != false)
        // deviceModel is always sent as an explicit JSON null, and platform is always windows.
        return buildJsonObject { put("schemaVersion", 1); put("installationId", installationId); put("reportSequence", sequence); put("platform", "windows"); put("versionName", versionName); put("versionCode", versionCode); put("channel", channel); put("osVersion", osVersion); put("deviceModel", JsonNull); putJsonObject("capabilities") { put("schemaVersion", 1); putJsonArray("supported") { add("clientVersion.v1"); add("installationMetadata.v1") } }; putJsonObject("permissions") { put("notifications", permissions.notifications); put("camera", permissions.camera); put("microphone", permissions.microphone) } }
    }
    /**
     * Keeps the installation id and the other fields out of logs.
     */
    override fun toString() = "InstallationSnapshot(redacted)"
}
