/*
 * Maps five typed route classes to their screens in a NavHostController's graph. Two of the routes
 * carry arguments, which are rebuilt from the back-stack entry with toRoute before their screen is
 * built. The calendar, list and archive screens can also open further routes.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.garsario.garsario.app.nav.CreateEventRoute
import ru.garsario.garsario.app.nav.EventDetailsRoute
import ru.garsario.garsario.app.nav.EventsArchiveRoute
import ru.garsario.garsario.app.nav.EventsCalendarRoute
import ru.garsario.garsario.app.nav.EventsListRoute
import ru.garsario.garsario.feature.events.common.popFrom

/**
 * Registers the screens of the events feature in the navigation graph.
 *
 * Each screen's back action pops its own back-stack entry; screens that open other routes
 * hand the route object straight to [NavHostController.navigate].
 */
fun NavGraphBuilder.eventsGraph(nav: NavHostController) {
    // popFrom is handed this screen's own back-stack entry rather than whatever entry is on top of
    // the stack.
    composable<EventsCalendarRoute> { entry ->
        EventsCalendarScreen(
            onBack = { nav.popFrom(entry) },
            onNavigate = { route -> nav.navigate(route) },
        )
    }
    composable<EventsListRoute> { entry ->
        EventsListScreen(
            onBack = { nav.popFrom(entry) },
            onNavigate = { route -> nav.navigate(route) },
        )
    }
    // toRoute rebuilds the CreateEventRoute object from the entry's saved arguments, so
    // initialTitle is whatever value the caller put in that route.
    composable<CreateEventRoute> { entry ->
        val args = entry.toRoute<CreateEventRoute>()
        CreateEventScreen(
            initialTitle = args.initialTitle,
            onBack = { nav.popFrom(entry) },
        )
    }
    // Like the create screen, this one gets no onNavigate callback, so here it can only go back.
    composable<EventDetailsRoute> { entry ->
        val args = entry.toRoute<EventDetailsRoute>()
        EventDetailsScreen(
            eventId = args.eventId,
            onBack = { nav.popFrom(entry) },
        )
    }
    // The archive screen takes the same back and navigate callbacks as the calendar and list
    // screens.
    composable<EventsArchiveRoute> { entry ->
        EventsArchiveScreen(
            onBack = { nav.popFrom(entry) },
            onNavigate = { route -> nav.navigate(route) },
        )
    }
}
