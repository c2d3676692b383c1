/*
 * Holds the backend endpoint constants and turns media paths into absolute URLs, returning null
 * for anything that is not a plain https address.
 */
package ru.garsario.garsario.core.config

import java.net.URI

object AppConfig {
    const val API_BASE_URL = "https://app-backend.example"

    const val API_PREFIX = "$API_BASE_URL/api"

    const val SOCKET_URL = API_BASE_URL

    fun mediaUrl(path: String?): String? {
        if (path.isNullOrEmpty()) return null
        // Only paths under /uploads/ with no backslash get the base URL prefixed, so
        // "/uploads/a.png" becomes API_BASE_URL + "/uploads/a.png".
        val candidate = if (path.startsWith("/uploads/") && '\\' !in path) {
            "$API_BASE_URL$path"
        } else {
            path
        }
        // Only plain https URLs with a host and no user info, explicit port or fragment are accepted.
        return runCatching {
            val uri = URI(candidate)
            uri
                .takeIf { it.scheme.equals("https", ignoreCase = true) }
                ?.takeIf { !it.host.isNullOrBlank() }
                ?.takeIf { it.rawUserInfo == null && it.port == -1 && it.rawFragment == null }
                ?.let { candidate }
        }.getOrNull()
    }
}
