/*
 * Lifecycle effect result whose stop-or-dispose callback calls vm.onStop, so the view model hears
 * of both a lifecycle stop and disposal.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

internal class ChatStopOrDisposeEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val vm: ChatViewModel,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        vm.onStop()
    }
}
