package ru.garsario.garsario.feature.chats.ui.media.autodownload

import kotlinx.serialization.Serializable

@Serializable
data class AutoDownloadConfig090(
    val wifi: AutoDownloadProfile090 = AutoDownloadProfile090(),
    val mobile: AutoDownloadProfile090 = AutoDownloadProfile090(limitMiB = 5),
    val roaming: AutoDownloadProfile090 = AutoDownloadProfile090(false, limitMiB = 5),
) {
    fun profile(network: AutoNetwork090): AutoDownloadProfile090? = when (network) {
        AutoNetwork090.WIFI -> wifi
        AutoNetwork090.MOBILE -> mobile
        AutoNetwork090.ROAMING -> roaming
        AutoNetwork090.UNKNOWN, AutoNetwork090.OFFLINE -> null
    }

    fun maxBytes(
        network: AutoNetwork090,
        kind: AutoMediaKind090,
    ): Long? {
        // A null result means no auto-download for unknown or offline networks, or for kinds the
        // profile disallows.
        val selectedProfile = profile(network) ?: return null
        if (!selectedProfile.allows(kind)) return null
        // Widening to Long before multiplying keeps large limits from overflowing Int; 5 MiB gives
        // 5,242,880 bytes.
        return selectedProfile.limitMiB.toLong() * 1024L * 1024L
    }

    fun withProfile(
        network: AutoNetwork090,
        profile: AutoDownloadProfile090,
    ): AutoDownloadConfig090 = when (network) {
        AutoNetwork090.WIFI -> copy(wifi = profile)
        AutoNetwork090.MOBILE -> copy(mobile = profile)
        AutoNetwork090.ROAMING -> copy(roaming = profile)
        // Throws IllegalStateException, since these networks have no stored profile.
        AutoNetwork090.UNKNOWN, AutoNetwork090.OFFLINE ->
            error("Network has no configurable profile")
    }
}
