/*
 * Builds an InstallationStatus from injected readers, which default to the functions in
 * InstallationStatus.kt and the os.version property. Because enabled defaults to false, read
 * returns null unless a real flag is passed. Every reader runs inside runCatching, so a throwing
 * source becomes null or "unknown" instead of failing the whole read. The steps run in a fixed
 * order (OS version, channel, notifications, then consent), and the enabled flag is polled between
 * them.
 */
package ru.garsario.garsario.core.update

class InstallationStatusCollector(
    private val enabled: () -> Boolean = { false },
    private val version: () -> String = { System.getProperty("os.version") },
    private val channel: () -> String = { installedChannel() },
    private val notifications: () -> Int? = { notificationSetting() },
    private val consent: (String) -> List<String?> = { readConsent(it) },
) {
    fun read(): InstallationStatus? {
        // Enabled is checked again between the slow steps, so switching it off partway makes the
        // read return null.
        if (!enabled()) return null
        // A failing or malformed version becomes null, while for example "10.0" passes.
        val os = runCatching(version).getOrNull()?.takeIf { it.matches(Regex("[0-9A-Za-z._-]{1,32}")) }
        if (!enabled()) return null
        // Any value outside the three known channels becomes "unknown".
        val source = runCatching(channel).getOrNull()?.takeIf { it in setOf("site", "development", "unknown") } ?: "unknown"
        if (!enabled()) return null
        // Maps the toast notification setting value to a permission state.
        val notification = when (runCatching(notifications).getOrNull()) {
            0 -> "authorized"
            1, 2, 3 -> "denied"
            4 -> "unsupported"
            else -> "unknown"
        }
        // capture checks enabled itself and gives "unknown" when it is off, and the check after
        // both captures then makes read return null.
        val camera = capture("webcam")
        val microphone = capture("microphone")
        if (!enabled()) return null
        // validate runs outside runCatching, so any exception it throws propagates out of read.
        return InstallationStatus(
            os,
            source,
            InstallationPermissions(notification, camera, microphone).also(InstallationPermissions::validate),
        )
    }

    // Turns the two consent entries for one capability into "denied" or "unknown".
    private fun capture(capability: String): String {
        if (!enabled()) return "unknown"
        // A case-insensitive "Deny" in either entry means denied; anything else, including a
        // failure, is "unknown", never authorized.
        return runCatching { consent(capability).any { it.equals("Deny", true) } }
            .getOrDefault(false)
            .let { if (it) "denied" else "unknown" }
    }
}
