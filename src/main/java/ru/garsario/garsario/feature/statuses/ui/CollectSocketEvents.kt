package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.core.realtime.SocketService

/** Подписчик шины `notification` (лайки/комментарии к своему статусу). */
internal suspend fun collectSocketEvents(socket: SocketService, viewModel: StatusesViewModel): Nothing =
    socket.events.collect(SocketNotificationCollector(viewModel))
