/*
 * Registers the four voting destinations, each keyed by its typed route class. Every screen gets a
 * back callback that calls popFrom with its own back-stack entry. The voting and archive screens
 * also get a callback that navigates to any route they pass.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.garsario.garsario.app.nav.CreatePollRoute
import ru.garsario.garsario.app.nav.PollArchiveRoute
import ru.garsario.garsario.app.nav.PollDetailsRoute
import ru.garsario.garsario.app.nav.VotingRoute
import ru.garsario.garsario.feature.events.common.popFrom

fun NavGraphBuilder.votingGraph(nav: NavHostController) {
    composable<VotingRoute> { entry -> VotingScreen({ nav.popFrom(entry) }, { nav.navigate(it) }) }
    composable<CreatePollRoute> { entry ->
        val r = entry.toRoute<CreatePollRoute>()
        CreatePollScreen(r.initialQuestion, { nav.popFrom(entry) })
    }
    composable<PollDetailsRoute> { entry ->
        PollDetailsScreen(entry.toRoute<PollDetailsRoute>().pollId, { nav.popFrom(entry) })
    }
    composable<PollArchiveRoute> { entry -> PollArchiveScreen({ nav.popFrom(entry) }, { nav.navigate(it) }) }
}
