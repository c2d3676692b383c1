/*
 * Shows the details of one poll. PollDetailsScreen starts the view model for the given id and
 * collects its state. It then shows an error, a loading placeholder or the details body.
 * DetailsBody puts the question, its meta chips, a divider and an optional empty message into one
 * header item, followed by one numbered VoteRow per vote. MetaChip and VoteRow both blend a
 * translucent primaryContainer over the background and hand that opaque colour to readableOn to
 * pick a content colour.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.voting.data.PollDetails
import ru.garsario.garsario.feature.voting.data.PollVoteDetail
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Scaffold

/** Poll details: the question, its meta chips and the list of individual votes. */
@Composable
fun PollDetailsScreen(
    pollId: String,
    onBack: () -> Unit,
    vm: PollDetailsViewModel = xionViewModel(),
) {
    // Keyed on pollId, so start runs on first composition and again whenever a different pollId
    // arrives, but not on plain recompositions.
    LaunchedEffect(pollId) { vm.start(pollId) }
    val state by vm.state.collectAsStateWithLifecycle()

    Scaffold(topBar = { SectionTopBar("Подробности", onBack) }) { pad ->
        val details = state.details
        // Branch order sets priority: existing details are always shown even if an error is also
        // set. The error only appears when nothing has loaded yet, and loading shows while both
        // are null.
        when {
            details == null && state.error != null ->
                SectionError(state.error!!, vm::reload, pad)
            details == null -> SectionLoading(pad)
            else -> DetailsBody(details, pad)
        }
    }
}

@Composable
private fun DetailsBody(d: PollDetails, pad: PaddingValues) {
    val cs = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(pad),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // The question, chips, divider and empty-state text share a single item, so they scroll
        // together with the vote list below.
        item {
            Text(
                d.question,
                style = typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The count text comes from d.total passed through RuPlural, so the noun agrees
                // with the number in Russian.
                MetaChip(XionIcons.HowToVote, RuPlural.votes.count(d.total))
                // The creation and deadline chips appear only when their timestamps are non-null.
                // FlowRow wraps any chips that don't fit onto a new line spaced 6.dp apart.
                d.createdAt?.let { MetaChip(XionIcons.Event, RuFormats.pollDetailsCreated(it)) }
                d.closesAt?.let { MetaChip(XionIcons.Schedule, RuFormats.pollDetailsDeadline(it)) }
            }

            HorizontalDivider(Modifier.padding(vertical = 14.dp))

            // The empty message sits inside the header item because itemsIndexed below adds
            // nothing for an empty list.
            if (d.votes.isEmpty()) {
                Text(
                    "Пока никто не проголосовал",
                    style = typography.bodyLarge,
                    color = cs.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                )
            }
        }

        // Numbering is 1-based: the vote at index 0 is shown as 1.
        itemsIndexed(d.votes) { index, vote -> VoteRow(index + 1, vote) }
    }
}

@Composable
private fun MetaChip(icon: ImageVector, text: String) {
    val cs = MaterialTheme.colorScheme
    // Compositing the 30% alpha container over the background yields an opaque colour, so
    // readableOn compares against what is actually drawn.
    val container = cs.primaryContainer.copy(alpha = 0.3f).compositeOver(cs.background)
    // One content colour is used for both the icon and the text, so the two always match.
    val content = readableOn(container, cs.primary)
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(container)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the chip text carries the meaning for accessibility.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = content)
        Spacer(Modifier.width(6.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, color = content)
    }
}

@Composable
private fun VoteRow(number: Int, vote: PollVoteDetail) {
    val cs = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // This uses the same blending as MetaChip but at 35% alpha, giving the number badge a slightly
    // stronger tint.
    val numberBg = cs.primaryContainer.copy(alpha = 0.35f).compositeOver(cs.background)
    // The time is formatted once and reused by both the merged accessibility description and the
    // visible text, so the two cannot disagree.
    val voteTime = vote.createdAt?.let { RuFormats.pollVoteTime(it) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .semantics(mergeDescendants = true) {
                // The whole row is read as one phrase, e.g. vote 3 reads "3. userName:
                // optionText". ". time" is appended only when createdAt is present.
                contentDescription = buildString {
                    append("$number. ${vote.userName}: ${vote.optionText}")
                    if (voteTime != null) append(". $voteTime")
                }
            },
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(numberBg),
            contentAlignment = Alignment.Center,
        ) {
            // The badge's own semantics are cleared so the number isn't announced a second time
            // after the row description.
            Text(
                "$number",
                style = typography.labelLarge,
                color = readableOn(numberBg, cs.primary),
                modifier = Modifier.clearAndSetSemantics { },
            )
        }
        Spacer(Modifier.width(12.dp))
        // Clearing the column's semantics leaves the row's contentDescription as the only thing a
        // screen reader announces for these texts.
        Column(modifier = Modifier.weight(1f).clearAndSetSemantics { }) {
            Text(vote.userName, style = typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    XionIcons.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = cs.primary,
                )
                Spacer(Modifier.width(6.dp))
                // weight(1f) gives the option text the remaining width beside the check icon, so
                // long options wrap instead of pushing past the row.
                Text(vote.optionText, style = typography.bodyMedium, modifier = Modifier.weight(1f))
            }
            // The time line and its spacer are skipped entirely when the vote has no timestamp,
            // keeping rows compact.
            if (voteTime != null) {
                Spacer(Modifier.height(2.dp))
                Text(voteTime, style = typography.bodySmall, color = cs.onSurfaceVariant)
            }
        }
    }
}
