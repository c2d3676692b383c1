/*
 * A no-argument callback that navigates to the post's comments route.
 */
package ru.garsario.garsario.feature.channels

import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.feature.feed.data.Post

internal class CommentsAction(
    private val nav: NavHostController,
    private val post: Post,
    private val c: HeonChannel?,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(
            CommentsRoute(
                post.id,
                c != null && c.subscribed && c.commentsEnabled,
            ),
        )
    }
}
