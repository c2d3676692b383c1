/*
 * Holds the route parsed from an opened link until sign-in, then passes it to navigation and
 * clears it.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.MutableStateFlow
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.CommentsRoute

/**
 * Pending route from an opened channel link.
 */
object ChannelLinkInbox {
    val pending = MutableStateFlow<Any?>(null)

    fun offer(url: String): Boolean {
        // A URL that cannot be parsed returns false and leaves any earlier pending route in place.
        pending.value = route(url) ?: return false
        return true
    }

    /**
     * Post links are tried before bare channel links. A post link without a comment highlights the
     * post itself.
     */
    fun route(url: String): Any? {
        ChannelLinks.discussion(url)?.let { (post, comment) ->
            return CommentsRoute(post, highlightCommentId = comment, highlightPost = comment == null)
        }
        return ChannelLinks.channelId(url)?.let(::ChannelRoute)
    }

    /** После входа открывает отложенную ссылку и забывает её. */
    fun onAuthenticated() {
        val route = pending.value ?: return
        Xion.graph.navRequests().open(route)
        pending.value = null
    }
}
