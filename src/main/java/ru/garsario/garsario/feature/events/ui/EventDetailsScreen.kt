/*
 * Shows one event's details. The view model comes from the DI graph and starts loading for the
 * given id, and the collected state selects an error, loading or content view. Content is a lazy
 * list: one header item with the title, info rows, description and answer count, then, for each
 * RSVP group, a header item followed by one row per participant. Each answer's icon and tint come
 * from two extension functions, and the tint is passed through accessibleTone against the theme
 * background.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.data.EventDetails
import ru.garsario.garsario.feature.events.data.Rsvp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Scaffold

@Composable
fun EventDetailsScreen(
    eventId: String,
    onBack: () -> Unit,
    vm: EventDetailsViewModel = viewModel {
        // The view model comes from the DI graph, wrapped with the current SavedStateHandle.
        val provider = Xion.graph.viewModels()[EventDetailsViewModel::class.java]
            ?: error("${EventDetailsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as EventDetailsViewModel }
    },
) {
    // The effect is keyed on eventId, so recompositions with the same id do not call start again;
    // a new id cancels the old effect and calls start with the new value.
    LaunchedEffect(eventId) { vm.start(eventId) }
    // Collection pauses while the lifecycle is below STARTED, so the state is not consumed while
    // the screen is hidden.
    val state by vm.state.collectAsStateWithLifecycle()
    Scaffold(topBar = { SectionTopBar("Подробности", onBack) }) { padding ->
        val d = state.details
        when {
            // An error replaces the body only while no details exist. With details loaded and an
            // error set, the else branch still shows the details. The null check in this same
            // condition is what the !! depends on.
            d == null && state.error != null -> SectionError(state.error!!, vm::retry, padding)
            d == null -> SectionLoading(padding)
            else -> DetailsBody(d, padding)
        }
    }
}

@Composable
private fun DetailsBody(d: EventDetails, padding: PaddingValues) {
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // groups is recomputed from participants on every recomposition of this body and is
    // destructured below as pairs of an Rsvp and its list of people.
    val groups = EventDetailsViewModel.groups(d.participants)

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 24.dp),
    ) {
        // All header content sits in one item, so it is measured and scrolled as a single block.
        item {
            Text(d.title, style = typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            InfoRow(XionIcons.event, RuFormats.eventDetailsStart(d.startsAt))
            d.endsAt?.let { InfoRow(XionIcons.schedule, RuFormats.eventDetailsEnd(it)) }
            // Location is skipped when it is null or empty. familyName is checked only for null,
            // so an empty name still produces a row with an icon.
            d.location?.takeIf { it.isNotEmpty() }?.let { InfoRow(XionIcons.placeOutlined, it) }
            d.familyName?.let { InfoRow(XionIcons.groupsOutlined, it) }
            InfoRow(XionIcons.personOutline, "Создал: ${d.creatorName}")
            d.createdAt?.let { InfoRow(XionIcons.addCircleOutline, RuFormats.eventDetailsCreated(it)) }
            d.description?.takeIf { it.isNotEmpty() }?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, style = typography.bodyLarge)
            }
            HorizontalDivider(Modifier.padding(vertical = 14.dp))
            Text(
                "Ответы участников (${d.participants.size})",
                style = typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = colors.primary,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(8.dp))
            // The count in the heading above is the total participant count, so an empty list
            // reads "(0)" followed by this placeholder.
            if (d.participants.isEmpty()) {
                Text(
                    "Пока никто не ответил",
                    style = typography.bodyLarge,
                    color = colors.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
        // Keys must be unique across the whole list. A key value of k gives "group-k" for the
        // header and "k-0", "k-1" and so on for the rows. Because row keys use the index, a key
        // follows a position rather than a person.
        groups.forEach { (rsvp, people) ->
            item(key = "group-${rsvp.key}") {
                Spacer(Modifier.height(6.dp))
                Text(
                    "${rsvp.groupLabel} · ${people.size}",
                    style = typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.onSurfaceVariant,
                    modifier = Modifier.semantics { heading() },
                )
                Spacer(Modifier.height(4.dp))
            }
            items(people.size, key = { "${rsvp.key}-$it" }) { i ->
                val p = people[i]
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The null content description leaves the icon out of accessibility output;
                    // the group header text carries the meaning.
                    Icon(rsvp.rsvpIcon(), null, tint = rsvp.rsvpTint(), modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(p.name, style = typography.bodyLarge, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun InfoRow(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Top alignment in the row keeps the icon beside the first line when the text wraps.
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
    }
}

/**
 * The when expression covers Going, Maybe and Declined with no else branch, so any new Rsvp
 * constant must get an icon here before the code compiles.
 */
private fun Rsvp.rsvpIcon() = when (this) {
    Rsvp.Going -> XionIcons.checkCircle
    Rsvp.Maybe -> XionIcons.helpOutline
    Rsvp.Declined -> XionIcons.cancelOutlined
}

/**
 * This is composable because it reads the theme background. Each base colour is passed to
 * accessibleTone with that background and 3.0, and the returned colour is used as the tint.
 */
@Composable
private fun Rsvp.rsvpTint() = accessibleTone(
    when (this) {
        Rsvp.Going -> Color(0xFF4CAF50)
        Rsvp.Maybe -> Color(0xFFFF9800)
        Rsvp.Declined -> Color(0xFFFF5252)
    },
    MaterialTheme.colorScheme.background,
    3.0,
)
