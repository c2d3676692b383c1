/*
 * Holds per-network auto-download settings as three stored profiles. profile() returns none for
 * unknown or offline networks. maxBytes turns a profile's MiB limit into a byte cap, and
 * withProfile returns an edited copy. Since the class is serializable with defaults, a missing
 * field decodes as Wi-Fi at 10 MiB, mobile at 5 MiB, and roaming disabled at 5 MiB.
 */
package ru.garsario.garsario.feature.chats.ui.media.autodownload

import kotlinx.serialization.Serializable

@Serializable
data class AutoDownloadConfig(
    val wifi: AutoDownloadProfile = AutoDownloadProfile(),
    val mobile: AutoDownloadProfile = AutoDownloadProfile(limitMiB = 5),
    val roaming: AutoDownloadProfile = AutoDownloadProfile(false, limitMiB = 5),
) {
    /**
     * The when has no else branch, so a new AutoNetwork value will not compile until it is mapped
     * here.
     */
    fun profile(network: AutoNetwork): AutoDownloadProfile? = when (network) {
        AutoNetwork.WIFI -> wifi
        AutoNetwork.MOBILE -> mobile
        AutoNetwork.ROAMING -> roaming
        AutoNetwork.UNKNOWN, AutoNetwork.OFFLINE -> null
    }

    fun maxBytes(
        network: AutoNetwork,
        kind: AutoMediaKind,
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
        network: AutoNetwork,
        profile: AutoDownloadProfile,
    ): AutoDownloadConfig = when (network) {
        AutoNetwork.WIFI -> copy(wifi = profile)
        AutoNetwork.MOBILE -> copy(mobile = profile)
        AutoNetwork.ROAMING -> copy(roaming = profile)
        // Throws IllegalStateException, since these networks have no stored profile.
        AutoNetwork.UNKNOWN, AutoNetwork.OFFLINE ->
            error("Network has no configurable profile")
    }
}
