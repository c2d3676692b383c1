package ru.garsario.garsario.app.nav

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * One-shot navigation requests from outside the navigation host. Each request
 * carries an `isCurrent` check; requests whose owner is no longer current are
 * dropped when collected. Buffered so a request before the collector starts
 * isn't lost.
 */
@Singleton
@Suppress("ForbiddenComment", "MatchingDeclarationName")
class NavRequests
    @Inject
    constructor() {
        data class Pending(
            val route: Any,
            @field:Suppress("ConstructorParameterNaming")
            val isCurrent: () -> Boolean,
            val queuedAt: Long = System.nanoTime(),
        ) {
            /**
             * Keeps the route out of logs.
             */
            override fun toString(): String = "OwnedNavigation(redacted)"
        }

        private val channel = Channel<Pending>(capacity = 16)
        // receiveAsFlow hands each request to just one collector, so collecting both this and
        // requests splits requests between them.
        internal val ownedRequests: Flow<Pending> =
            channel
                .receiveAsFlow()
                .mapNotNull { pending -> pending.takeIf { it.isCurrent() } }

        val requests: Flow<Any> = ownedRequests.mapNotNull { pending -> pending.route.takeIf { pending.isCurrent() } }

        /** Queue [route] for the host to open, with no owner check. */
        fun open(route: Any) = openOwned(route) { true }

        fun openOwned(
            route: Any,
            isCurrent: () -> Boolean,
        ) {
            // trySend never suspends; once 16 requests are waiting, later ones are dropped and the
            // failed result is ignored.
            channel.trySend(Pending(route, isCurrent))
        }
    }
