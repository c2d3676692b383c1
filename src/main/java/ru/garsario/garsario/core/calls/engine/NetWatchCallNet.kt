package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.net.NetWatch

/** Adapts the app's [NetWatch] to the engine's seam. */
class NetWatchCallNet @Inject constructor(
    private val watch: NetWatch,
) : CallNetSource {
    /**
     * Fires on every path change, so the same NetKind can arrive repeatedly; the flag below
     * declares this.
     */
    override fun changes(): Flow<NetKind> = watch.pathChanges()
    override fun current(): NetKind = watch.current()

    // The path-change stream also fires when the path changes without the network kind changing.
    override val reportsSameKindPathChanges: Boolean = true
}
