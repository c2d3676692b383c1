/*
 * Accepts a YouTube link only in a narrow canonical form and extracts its video ID. parse first
 * rejects the raw text on length and characters. It then checks scheme, host, authority and query
 * through java.net.URI, picks the ID by host and path, validates it with validId, and allows only
 * a few known extra parameters. validPreview compares a thumbnail URL with the fixed set it builds
 * from the same ID.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import java.net.URI
import java.util.Locale

internal object YouTubeLink {
    private val idPattern = Regex("[A-Za-z0-9_-]{11}")
    /**
     * Host names must match exactly, so music.youtube.com, or youtube.com. with a trailing dot, is
     * rejected.
     */
    private val hosts = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be")

    fun parse(raw: String): YouTubeVideo? {
        // Only printable ASCII without markup or escape characters is accepted.
        if (raw.length !in 1..2048 || raw.any { it !in '!'..'~' || it in "<>\"'`\\%" }) return null
        // A URISyntaxException from malformed text becomes null instead of propagating.
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (uri.scheme != "https" || host !in hosts || uri.rawUserInfo != null || uri.port != -1) return null
        val authority = uri.rawAuthority?.lowercase(Locale.ROOT)
        // The raw authority must equal the host exactly. This rejects forms such as a trailing
        // colon, which still report port -1.
        if (authority != host || uri.rawFragment != null) return null
        // Query parameters must be non-empty key=value pairs without duplicate keys.
        val query = mutableMapOf<String, String>()
        uri.rawQuery?.let { raw ->
            if (raw.isEmpty()) return null
            raw.split('&').forEach { part ->
                val pair = part.split('=', limit = 2)
                // A non-null put result means a duplicate key, so "v=a&v=b" is rejected.
                if (pair.size != 2 || pair[0].isEmpty() || pair[1].isEmpty() || query.put(pair[0], pair[1]) != null) return null
            }
        }
        // A /watch link without a v parameter gets null from remove and is rejected by the elvis
        // return.
        val id = when {
            // The path must be exactly "/" plus the ID. An empty path fails the takeIf check.
            host == "youtu.be" -> uri.rawPath.removePrefix("/").takeIf { uri.rawPath == "/$it" }
            // remove takes v out, so the leftover-parameter check never sees it.
            uri.rawPath == "/watch" -> query.remove("v")
            // The whole rest of the path is the ID, so extra segments fail validId.
            uri.rawPath.startsWith("/shorts/") -> uri.rawPath.removePrefix("/shorts/")
            uri.rawPath.startsWith("/embed/") -> uri.rawPath.removePrefix("/embed/")
            else -> null
        } ?: return null
        // For example, /embed/abcdefghijk/ keeps its trailing slash and fails the 11-character
        // pattern.
        if (!validId(id)) return null
        // Any remaining parameter other than known share/timestamp ones rejects the link.
        if (query.any { (key, value) ->
                when (key) {
                    "t", "start" -> !Regex("[0-9]{1,6}s?").matches(value)
                    "si" -> !Regex("[A-Za-z0-9_-]{1,128}").matches(value)
                    "feature" -> value != "share" && value != "shared"
                    else -> true
                }
            }) return null
        return YouTubeVideo(id)
    }

    /**
     * matches must cover the whole string, so a 12-character ID fails even if its first 11
     * characters fit.
     */
    fun validId(id: String): Boolean = idPattern.matches(id)

    /**
     * Only the five named ytimg JPEG URLs for this exact ID pass.
     */
    fun validPreview(
        video: YouTubeVideo,
        url: String,
    ): Boolean = url in setOf("default", "mqdefault", "hqdefault", "sddefault", "maxresdefault")
        .map { "https://i.ytimg.com/vi/${video.id}/$it.jpg" }
}
