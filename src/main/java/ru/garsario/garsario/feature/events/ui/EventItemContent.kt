/*
 * Renders one row of a lazy event list. It looks up the event at the given index and passes it to
 * EventCard, together with the admin flag, a busy flag from the shared UI state and callbacks tied
 * to that event's id.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.app.nav.EventDetailsRoute
import ru.garsario.garsario.feature.events.data.FamilyEvent

class EventItemContent(
    private val items: List<FamilyEvent>,
    private val vm: EventsViewModel,
    private val onNavigate: (Any) -> Unit,
    private val state: State<EventsViewModel.UiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so the list's item count
        // must equal items.size.
        val e = items[index]
        EventCard(
            event = e,
            isAdmin = state.value.isAdmin,
            rsvpBusy = e.id in state.value.rsvpBusy,
            onRsvp = { vm.rsvp(e.id, it) },
            onDetails = { onNavigate(EventDetailsRoute(e.id)) },
            onArchive = { vm.archive(e.id) },
            onDelete = { vm.delete(e.id) },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
}
