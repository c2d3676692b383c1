package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.CapturedCommit
import ru.garsario.garsario.core.storage.db.checkCapturedSession

// Runs the block with the epoch of the currently captured commit (null when none is installed) and returns
// its result. Cancellation passes through; any other failure re-checks the captured session before rethrowing.
internal suspend fun <T> MessagesRepository.runCapturedMessageWrite(block: suspend (RequestSessionEpoch?) -> T): T {
    try {
        val epoch = CapturedCommit.current.get()?.let { RequestSessionEpoch(it.epoch) }
        return block(epoch)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        db.checkCapturedSession()
        throw e
    }
}
