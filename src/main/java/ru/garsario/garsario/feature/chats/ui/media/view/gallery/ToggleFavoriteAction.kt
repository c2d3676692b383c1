/*
 * Zero-argument callback that forwards its captured scope, services, message and snack state to
 * toggleFavorite; unlike the save and folder actions it takes no busy flag.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState

internal class ToggleFavoriteAction(
    private val scope: CoroutineScope,
    private val services: GalleryEntryPoint,
    private val message: ChatMessage,
    private val snack: MediaSnackState,
) : Function0<Unit> {
    override fun invoke() = toggleFavorite(
        scope,
        services,
        message,
        snack
    )
}
