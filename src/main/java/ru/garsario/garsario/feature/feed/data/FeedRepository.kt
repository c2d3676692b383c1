/*
 * Connects outside flows to feed actions: each observe method launches a coroutine in the caller's
 * scope that collects socket events, refresh signals or user ids while that scope lives. Media
 * upload is the only path that reaches the api, deferred into a returned suspend lambda.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService

class FeedRepository(private val api: FeedApi) {

    /** Подписка на real-time события сокета. */
    fun observeSocket(scope: CoroutineScope, socket: SocketService) {
        scope.launch {
            // Collection stays suspended until the scope is cancelled or the flow completes.
            socket.events.collect(::onSocketEvent)
        }
    }

    /** Обновить данные по каждому сигналу триггера. */
    fun observeRefresh(scope: CoroutineScope, trigger: Flow<Unit>) {
        scope.launch {
            trigger.collect { refresh() }
        }
    }

    /** При смене пользователя — сбросить ленту. */
    fun observeUserIds(scope: CoroutineScope, userIds: Flow<String>) {
        scope.launch {
            // The first id is skipped and repeats are ignored, so ids "a", "a", "b" call clear
            // once, on "b".
            userIds.distinctUntilChanged().drop(1).collect { clear() }
        }
    }

    suspend fun refresh(): Result<Unit> = Result.success(Unit)

    fun clear() {}

    /** Возвращает suspend-функцию загрузки медиа через api. */
    fun uploadMedia(part: MultipartBody.Part): suspend () -> JsonObject = { api.upload(part) }

    internal fun onSocketEvent(event: SocketEvent) {}
}
