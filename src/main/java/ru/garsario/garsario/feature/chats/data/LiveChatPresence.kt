package ru.garsario.garsario.feature.chats.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.net.NetWatch
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenApi

/**
 * The single instance that holds the presence picture in one [online] state. Every consumer registers
 * the ids it is interested in; the union of those ids is observed once, and each consumer only takes
 * the intersection of that shared state with its own ids.
 */
@Singleton
class LiveChatPresence @Inject constructor(
    api: ChatScreenApi,
    socket: SocketService,
    auth: AuthRepository,
    chats: ChatListRepository,
    visibility: AppVisibility,
    net: NetWatch,
    @ApplicationScope scope: CoroutineScope,
) {
    private val consumers = MutableStateFlow<Map<Any, Set<String>>>(emptyMap())

    // Current socket connection state, re-read on every connection change.
    private val connected: Flow<Boolean> = flow {
        // Emits the current state first so combine has a value before any connection change.
        emit(socket.isConnected())
        socket.connectionChanges.collect { emit(socket.isConnected()) }
    }.distinctUntilChanged()

    /**
     * Eagerly starts in the application scope at construction and reads as empty until the first
     * result; the wire counts as up only with the socket connected and a network present.
     */
    private val online: StateFlow<Set<String>> = observePresence(
        ids = consumers.map { all -> all.values.flatten().toSet() },
        active = visibility.foreground,
        connected = combine(
            connected,
            net.changes().onStart { emit(net.current()) },
        ) { socketUp, kind -> socketUp && kind != NetKind.None },
        account = auth.state.map { it.user?.id },
        events = socket.events,
        // Ids of the peers the user has blocked.
        blocked = chats.current.map { all -> all.filter { it.peerBlocked }.mapNotNull { it.peerId }.toSet() },
        fetch = api::presence,
        now = { System.nanoTime() / 1_000_000 },
    ).stateIn(scope, SharingStarted.Eagerly, emptySet())

    /**
     * While [active] is false no one is counted as online and no ids are registered for this consumer.
     */
    fun observe(ids: Flow<Set<String>>, active: Flow<Boolean>): Flow<Set<String>> =
        flow {
            // A fresh identity key per collection, so two collectors of the same returned flow
            // register separately and removing one leaves the other's ids in place.
            val owner = Any()
            try {
                // Scopes the registering job to this collection, so cancelling the collector also
                // stops updating the registration.
                coroutineScope {
                    launch {
                        // An inactive consumer registers an empty set, shrinking the union.
                        combine(ids, active) { set, on -> if (on) set else emptySet() }
                            .collect { set -> consumers.update { it + (owner to set) } }
                    }
                    combine(online, ids, active) { on, mine, on2 ->
                        if (on2) on.intersect(mine) else emptySet()
                    }.collect { online -> emit(online) }
                }
            } finally {
                // Runs on completion and on cancellation; without it this consumer's ids would
                // stay in the union and keep being observed.
                consumers.update { it - owner }
            }
        }.distinctUntilChanged()
}
