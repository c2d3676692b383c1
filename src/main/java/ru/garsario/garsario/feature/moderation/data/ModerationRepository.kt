package ru.garsario.garsario.feature.moderation.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.families.data.FamiliesRepository

/**
 * Репозиторий очереди модерации. Сигнал «обновить список» отдаётся через
 * поток [changes], который срабатывает на события сокета (`family:request`,
 * `moderation:request`).
 */
@Singleton
class ModerationRepository @Inject constructor(
    private val api: ModerationApi,
    private val families: FamiliesRepository,
    socket: SocketService,
    @ApplicationScope scope: CoroutineScope,
) {

    /**
     * With one buffer slot and DROP_OLDEST, tryEmit never suspends or fails. A burst of socket
     * events collapses into one refresh signal, and a signal sent with no collector is lost.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    init {
        // The collection runs for the life of the application scope, not of any screen.
        scope.launch {
            socket.events.collect { event ->
                if (isModerationEvent(event.name)) _changes.tryEmit(Unit)
            }
        }
    }

    // region Семьи (делегат к FamiliesRepository)

    suspend fun pendingFamilies(): List<PendingFamily> =
        families.pendingFamilies().mapNotNull { runCatching { PendingFamily.fromJson(it) }.getOrNull() }

    suspend fun approveFamily(id: String) {
        families.approveFamily(id)
    }

    suspend fun rejectFamily(id: String) {
        families.rejectFamily(id)
    }

    // endregion

    // region Контент

    /**
     * Читает очереди всех типов по очереди. Падение отдельного типа не валит
     * остальные: упавший тип просто пропускается.
     */
    suspend fun pendingContent(): List<PendingContent> {
        val out = ArrayList<PendingContent>()
        for (kind in ContentKind.entries) {
            try {
                // Items are appended to the shared list. A record that fails to parse, such as one
                // missing its id, is dropped on its own.
                api.pending(kind.path).mapNotNullTo(out) {
                    runCatching { PendingContent.fromJson(kind, it) }.getOrNull()
                }
            } catch (e: Exception) {
                // тип пропускается, остальные читаются дальше
            }
        }
        return out
    }

    suspend fun decideContent(item: PendingContent, approve: Boolean) {
        // The item's own kind routes the decision back to the section it was read from.
        if (approve) api.approve(item.kind.path, item.id) else api.reject(item.kind.path, item.id)
    }

    // endregion

    companion object {
        /** События сокета, означающие новую заявку/запрос — «обновить очередь». */
        fun isModerationEvent(name: String): Boolean =
            name == "family:request" || name == "moderation:request"
    }
}
