/*
 * Zero-argument callback that passes its fixed index to onPick.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

private class PickThumbAction(
    private val onPick: (Int) -> Unit,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() = onPick(index)
}
