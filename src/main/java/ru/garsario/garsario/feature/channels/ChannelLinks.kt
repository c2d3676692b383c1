/*
 * Builds share links for channels and posts and parses them back. Parsing accepts only https links
 * on the API host or heon channel links, with ids of 1 to 100 letters, digits, underscores or
 * hyphens. It returns null instead of throwing on any rejected or malformed URL.
 */
package ru.garsario.garsario.feature.channels

import java.net.URI

/**
 * Stable link to a channel at the API address; it embeds no account.
 */
object ChannelLinks {
    fun shareUrl(id: String): String {
        require(idPattern.matches(id))
        return "https://app.example/api/channels/link/$id"
    }

    /** Recognises our own address and the `heon://channel/{id}` form. */
    fun channelId(url: String): String? = runCatching {
        val uri = URI(url)
        // Rejects percent-encoded paths, because the raw and decoded forms then differ.
        if (uri.rawPath != uri.path) return null
        // A bare channel link has no port, credentials, query or fragment; a link with a query
        // goes through discussion instead.
        if (uri.rawUserInfo != null || uri.port != -1 || uri.rawQuery != null || uri.rawFragment != null) return null

        val id = when {
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals("app.example", ignoreCase = true) &&
                uri.path.startsWith("/api/channels/link/") -> uri.path.removePrefix("/api/channels/link/")
            uri.scheme.equals("heon", ignoreCase = true) && uri.host == "channel" -> uri.path.removePrefix("/")
            else -> return null
        }

        id.takeIf { idPattern.matches(it) }
    }.getOrNull()

    /**
     * Share link to a post of a channel, optionally pointing at one comment.
     */
    fun postUrl(channelId: String, postId: String, commentId: String? = null): String {
        require(idPattern.matches(postId) && (commentId == null || idPattern.matches(commentId)))
        return "${shareUrl(channelId)}?post=$postId${commentId?.let { "&comment=$it" }.orEmpty()}"
    }

    /** One post and optionally one comment from a channel link. */
    fun discussion(url: String): Pair<String, String?>? = runCatching {
        val uri = URI(url)
        if (uri.rawPath != uri.path) return null
        if (uri.rawUserInfo != null || uri.port != -1 || uri.rawFragment != null) return null
        val known = uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("app.example", ignoreCase = true) &&
            uri.path.startsWith("/api/channels/link/") ||
            uri.scheme == "heon" && uri.host == "channel"
        if (!known) return null

        // Calls channelId on the link without its query to check the channel id; the id itself is
        // then discarded.
        channelId(URI(uri.scheme, uri.authority, uri.path, null, null).toString()) ?: return null
        val query = uri.rawQuery ?: return null
        val parts = query.split('&')
        // For example, post=a&comment=b gives two parts with one '=' each, while post=a=b or a
        // third parameter is rejected.
        if (parts.size !in 1..2 || parts.any { it.count { c -> c == '=' } != 1 }) return null
        val pairs = parts.map { it.split('=') }
        if (pairs.map { it[0] }.distinct().size != pairs.size || pairs.any { it[0] !in listOf("post", "comment") || !idPattern.matches(it[1]) }) return null
        val values = pairs.associate { it[0] to it[1] }
        // Without a post key the result is null, so comment=b on its own is not a discussion.
        values["post"]?.let { it to values["comment"] }
    }.getOrNull()

    private val idPattern = Regex("[A-Za-z0-9_-]{1,100}")
}
