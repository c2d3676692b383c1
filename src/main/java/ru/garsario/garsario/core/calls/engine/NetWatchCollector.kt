/*
 * Feeds network-kind emissions into the engine, marking the first one through a shared flag.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.net.NetKind

internal class NetWatchCollector(
    private val engine: GroupCallEngine,
    private val first: Ref.BooleanRef,
) : FlowCollector<NetKind> {
    override suspend fun emit(value: NetKind) {
        // Second argument is always false on the first emission.
        engine.onNetKindChanged(value, !first.element && engine.net.reportsSameKindPathChanges)
        first.element = false
    }
}
