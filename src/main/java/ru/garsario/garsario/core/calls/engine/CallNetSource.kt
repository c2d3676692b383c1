package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.Flow
import ru.garsario.garsario.core.net.NetKind

/** Source of network kind changes for calls. [reportsSameKindPathChanges] tells whether
 * the source also reports path changes that keep the same [NetKind]. */
interface CallNetSource {
    /**
     * Defaults to false; an implementation must override it to declare that it reports same-kind
     * path changes.
     */
    val reportsSameKindPathChanges: Boolean
        get() = false

    fun changes(): Flow<NetKind>
    fun current(): NetKind
}
