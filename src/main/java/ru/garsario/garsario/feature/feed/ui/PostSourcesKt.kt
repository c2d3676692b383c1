/*
 * Splits post text into a body and a list of cited source URLs. A line is moved out of the body
 * only when it holds exactly one external http or https link with a host and no user info, and
 * either starts with a source label or is the last non-blank line made of that link alone.
 */
@file:JvmName("PostSourcesKt")

package ru.garsario.garsario.feature.feed.ui

import java.net.URI
import ru.garsario.garsario.feature.chats.ui.chat.ChatLinks
import ru.garsario.garsario.feature.chats.ui.chat.heonLinkContent

fun postSources(text: String): PostSources {
    val lines = text.lines()
    val sources = mutableListOf<String>()
    val finalIndex = lines.indexOfLast { it.isNotBlank() }
    val body = lines.filterIndexed { index, line ->
        val trimmed = line.trim()
        // Lines with no links or several links give null and stay in the body.
        val link = ChatLinks.find(trimmed).singleOrNull()
        val labelled = Regex("(?i)^(?:\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a|Source)\\s*:").containsMatchIn(trimmed)
        val standalone = index == finalIndex && link != null && trimmed == trimmed.substring(link.start, link.end)
        val safeSource = link?.url?.let { url ->
            runCatching {
                val uri = URI(url)
                // A URL with no scheme throws here, and runCatching turns that into false.
                val scheme = uri.scheme.lowercase()
                scheme in setOf("https", "http") && !uri.host.isNullOrBlank() && uri.rawUserInfo == null
            }.getOrDefault(false)
        } == true
        val internal = link?.url?.let { heonLinkContent(it).cards.isNotEmpty() } == true
        if (safeSource && !internal && (labelled || standalone)) {
            sources += link.url
            false
        } else true
    }.joinToString("\n").trim()
    // Repeated URLs are collapsed, and first-seen order is kept.
    return PostSources(body, sources.distinct())
}
