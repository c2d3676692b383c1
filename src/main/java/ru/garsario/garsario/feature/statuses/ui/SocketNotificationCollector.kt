/*
 * Ignores every socket event except "notification" objects whose type is status_like or
 * status_comment, and turns each of those into a signal on the view model's ownCountersChanged
 * flow.
 */
package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.feature.statuses.data.text

/** Уведомление сокета о лайке или комментарии к статусу — сигнал обновить
 *  счётчики своих статусов. */
internal class SocketNotificationCollector(
    private val viewModel: StatusesViewModel,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(e: SocketEvent) {
        if (e.name != "notification") return
        // Payloads that are not JSON objects are skipped.
        val data = e.data as? JsonObject ?: return
        val type = data.text("type")
        if (type == "status_like" || type == "status_comment")
            viewModel.ownCountersChanged.tryEmit(Unit)
    }
}
