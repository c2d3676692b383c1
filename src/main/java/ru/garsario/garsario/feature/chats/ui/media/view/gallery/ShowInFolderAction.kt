/*
 * Zero-argument callback binding scope, busy flag, services, item and snack state at construction
 * and passing them unchanged, in that order, to showInFolder each time it is invoked.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState

internal class ShowInFolderAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val services: GalleryEntryPoint,
    private val item: GalleryItem,
    private val snack: MediaSnackState,
) : Function0<Unit> {
    override fun invoke() = showInFolder(
        scope,
        busy,
        services,
        item,
        snack
    )
}
