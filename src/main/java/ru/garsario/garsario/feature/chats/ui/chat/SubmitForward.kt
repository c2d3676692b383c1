/*
 * Closes the forward sheet first, then asks the view model to forward using the sheet's single
 * value.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState

internal fun submitForward(
    vm: ChatViewModel,
    s: ChatSheet.Forward,
    sheetDelegate: MutableState<ChatSheet?>,
) {
    sheetDelegate.value = null
    vm.requestForward(s.single)
}
