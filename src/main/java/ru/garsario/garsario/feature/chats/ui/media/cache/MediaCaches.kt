/*
 * Parses a media URL and returns it only when it shares the origin's scheme, host and port,
 * carries no credentials or fragment, and has an encoded /uploads/ path without encoded slashes or
 * backslashes; otherwise returns null.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun trustedAutoMediaUrl(url: String, originUrl: String = "https://media.example"): HttpUrl? {
    val origin = originUrl.toHttpUrlOrNull() ?: return null
    val address = url.toHttpUrlOrNull() ?: return null
    val testOrigin = !origin.isHttps && origin.host in setOf("localhost", "127.0.0.1", "::1")
    if ((!origin.isHttps && !testOrigin) ||
        address.scheme != origin.scheme ||
        address.host != origin.host ||
        address.port != origin.port ||
        address.username.isNotEmpty() ||
        address.password.isNotEmpty() ||
        address.fragment != null ||
        !address.encodedPath.startsWith("/uploads/") ||
        Regex("""%2f|%5c""", RegexOption.IGNORE_CASE).containsMatchIn(address.encodedPath)
    ) return null
    return address
}
