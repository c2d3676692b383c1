package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.MutableStateFlow
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.CommentsRoute

/**
 * Pending route from an opened channel link.
 */
object ChannelLinkInbox {
    val pending = MutableStateFlow<Any?>(null)

    fun offer(url: String): Boolean {
        // An unrecognised URL leaves pending unchanged and returns false.
        pending.value = route(url) ?: return false
        return true
    }

    fun route(url: String): Any? {
        ChannelLinks.discussion(url)?.let { (post, comment) ->
            return CommentsRoute(post, focusCommentBox = comment == null, focusComment = comment)
        }
        return ChannelLinks.channelId(url)?.let(::ChannelRoute)
    }
}
