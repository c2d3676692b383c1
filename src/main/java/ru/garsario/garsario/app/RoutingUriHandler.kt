/*
 * Decides per URI: a non-null ChannelLinkInbox.route result goes to the graph's navigation
 * requests, while a null result hands the original URI to the wrapped handler.
 */
package ru.garsario.garsario.app

import androidx.compose.ui.platform.UriHandler
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.channels.ChannelLinkInbox

/** Ссылки, для которых есть маршрут, открывает внутри приложения, остальные — обычным обработчиком. */
internal class RoutingUriHandler(private val ordinaryUriHandler: UriHandler) : UriHandler {

    override fun openUri(uri: String) {
        val route = ChannelLinkInbox.route(uri)
        if (route != null) {
            Xion.graph.navRequests().open(route)
        } else {
            ordinaryUriHandler.openUri(uri)
        }
    }
}
