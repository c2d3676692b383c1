package ru.garsario.garsario.core.update

/**
 * Snapshot of the app-update state: [available] says whether a newer release
 * was found, [latest] holds the release info and [prompt] the pending offer.
 */
data class UpdateState(
    val available: Boolean = false,
    val latest: AppVersionInfo? = null,
    val prompt: UpdatePrompt? = null,
    /** A VPN tunnel is active. */
    val vpn: Boolean = false,
)
