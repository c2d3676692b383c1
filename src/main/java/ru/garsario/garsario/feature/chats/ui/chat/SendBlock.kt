/*
 * Runs a save step and turns its outcome into a success flag. It then passes that flag, the
 * revision and the reply to the view model's post-commit handler on the main dispatcher.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import ru.garsario.garsario.feature.chats.data.ChatMessage

internal suspend fun CoroutineScope.sendBlock(
    commit: suspend () -> Unit,
    vm: ChatViewModel,
    revision: Long,
    reply: ChatMessage?,
) {
    val saved = try {
        commit()
        true
    } catch (cancel: CancellationException) {
        // Only a cancellation of this coroutine itself is rethrown; others count as a failed save.
        if (!currentCoroutineContext().isActive) throw cancel
        false
    } catch (_: Exception) {
        false
    }
    // Immediate dispatch runs inline when already on the main thread, so there is no extra hop
    // before the UI state changes.
    withContext(Dispatchers.Main.immediate) { vm.sendPostCommit(revision, saved, reply) }
}
