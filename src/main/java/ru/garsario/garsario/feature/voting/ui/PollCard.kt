/*
 * Renders one poll as a card, with a tappable row for each option, and returns every user action
 * to the caller through callbacks. PollCard reads the closed and results-visible flags from the
 * poll at the supplied instant and passes them down to OptionRow. OptionRow uses resultFill to
 * pick a band colour that keeps text readable, then draws a result bar sized by voteFraction.
 * PollCard holds three local flags for the custom-answer dialog and the archive and delete
 * confirmations. Each flag is cleared before its callback runs, so the dialog leaves composition
 * whatever the callback does.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import java.time.Instant

import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.events.common.SectionConfirmDialog
import ru.garsario.garsario.feature.events.common.SectionMenu
import ru.garsario.garsario.feature.events.common.SectionMenuItem
import ru.garsario.garsario.feature.events.common.sectionCardColors
import ru.garsario.garsario.feature.events.common.sectionCardShape
import ru.garsario.garsario.feature.voting.data.Poll
import ru.garsario.garsario.feature.voting.data.PollOption
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Deadline label for a poll: "Закрыто" once it is closed, the formatted closing time while it is
 * open, or null when the poll has no deadline.
 */
fun deadlineLabel(poll: Poll, now: Instant): String? =
    if (poll.isClosed(now)) "Закрыто" else poll.closesAt?.let(RuFormats::pollListDeadline)

/** Bar width as a 0..1 fraction; an empty poll yields 0, never NaN. */
fun voteFraction(count: Int, total: Int): Float =
    if (total > 0) (count.toFloat() / total).coerceIn(0f, 1f) else 0f

/**
 * One poll as a card: the question with the admin menu, the vote count and deadline, the options as
 * a radio group, an optional custom answer button and a note about who can see the voters.
 */
@Composable
fun PollCard(
    poll: Poll,
    now: Instant,
    isAdmin: Boolean,
    busy: Boolean,
    onVote: (String) -> Unit,
    onVoteCustom: (String) -> Unit,
    onDetails: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    // Both flags come from the now parameter rather than a clock read here, so the card only
    // switches to closed or starts showing results when the caller recomposes it with a later
    // instant.
    val closed = poll.isClosed(now)
    val showVoters = poll.showsResults(now)
    // The confirmation flags use plain remember, so an open confirmation is lost on a
    // configuration change. customOpen uses rememberSaveable, so the custom dialog survives one.
    var confirmArchive by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var customOpen by rememberSaveable { mutableStateOf(false) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = sectionCardShape,
        colors = sectionCardColors(),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = poll.question,
                    modifier = Modifier
                        .weight(1f)
                        // Aligns the title with the admin menu button only when the menu is shown.
                        .padding(top = if (isAdmin) 12.dp else 0.dp),
                    style = type.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Details fires its callback straight away, while the archive and delete items
                // only raise a flag. The real onArchive and onDelete run after the user confirms
                // in the dialogs composed after the Card.
                if (isAdmin) {
                    SectionMenu(
                        listOf(
                            SectionMenuItem("Подробности", XionIcons.infoOutline, onClick = onDetails),
                            SectionMenuItem(
                                "Удалить и сохранить историю",
                                XionIcons.archiveOutlined,
                                onClick = { confirmArchive = true },
                            ),
                            SectionMenuItem(
                                "Удалить безвозвратно",
                                XionIcons.deleteForever,
                                destructive = true,
                                onClick = { confirmDelete = true },
                            ),
                        ),
                    )
                }
            }

            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // poll.total is also the denominator for every row's percentage and bar width, so
                // this count and the bars always agree.
                Text(
                    text = RuPlural.votes.count(poll.total),
                    style = type.bodyMedium,
                    color = scheme.onSurfaceVariant,
                )
                // The weighted spacer pushes the deadline label to the right edge. When
                // deadlineLabel returns null, the row holds only the vote count.
                Spacer(Modifier.weight(1f))
                deadlineLabel(poll, now)?.let { label ->
                    Text(
                        text = label,
                        style = type.bodyMedium,
                        color = if (closed) scheme.error else scheme.primary,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))

            // Options form one radio group; each row draws its own result bar under its label.
            Column(modifier = Modifier.selectableGroup()) {
                // Selection is derived only from poll.myOptionId, and tapping a row just reports
                // option.id to onVote. The highlight therefore moves only when the parent supplies
                // an updated poll. If myOptionId matches no option, no row is marked.
                poll.options.forEach { option ->
                    OptionRow(
                        option = option,
                        total = poll.total,
                        selected = poll.myOptionId == option.id,
                        showResults = showVoters,
                        // Voting is disabled once the poll is closed or while a vote is in flight.
                        enabled = !closed && !busy,
                        onClick = { onVote(option.id) },
                    )
                }
            }

            // The progress bar appears under the options for exactly as long as busy is true,
            // which is also when option rows and the custom button are disabled.
            if (busy) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                )
            }

            // The custom answer button is removed entirely for closed polls but only disabled
            // while busy. Its 48dp minimum height keeps a usable touch target.
            if (poll.allowCustom && !closed) {
                TextButton(
                    onClick = { customOpen = true },
                    enabled = !busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Icon(XionIcons.add, contentDescription = null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Свой вариант", style = type.bodyLarge)
                }
            }

            // Tells who can see the voter names once results are shown.
            if (showVoters && poll.hasVisibleVoters) {
                // The line depends only on votesPublic. It is shown only when results are visible
                // and the poll reports visible voters.
                val privacyLine = if (poll.votesPublic) "Голоса видны всем"
                else "Имена видны только администраторам"
                Text(
                    text = privacyLine,
                    modifier = Modifier.padding(top = 6.dp),
                    style = type.bodySmall,
                    color = scheme.onSurfaceVariant,
                )
            }
        }
    }

    // The dialog is dismissed before onVoteCustom receives the trimmed text, so a slow or failing
    // submit does not leave it open.
    if (customOpen) {
        CustomVoteDialog(onVote = { customOpen = false; onVoteCustom(it) }, onDismiss = { customOpen = false })
    }
    if (confirmArchive) {
        SectionConfirmDialog(
            title = "Удалить и сохранить историю?",
            body = "Голосование уйдёт в архив. Оно исчезнет из ленты, но история голосов сохранится " +
                "— её можно посмотреть в «Архиве».",
            confirmLabel = "В архив",
            onConfirm = { confirmArchive = false; onArchive() },
            onDismiss = { confirmArchive = false },
        )
    }
    if (confirmDelete) {
        SectionConfirmDialog(
            title = "Удалить безвозвратно?",
            body = POLL_DELETE_TEXT,
            confirmLabel = "Удалить",
            onConfirm = { confirmDelete = false; onDelete() },
            onDismiss = { confirmDelete = false },
            destructive = true,
        )
    }
}

/**
 * A single option row: a selectable band with the result bar painted behind the label and, when
 * results are shown, the percentage, vote count and voter list. Text and mark colours are picked
 * to stay readable on the band's fill.
 */
@Composable
private fun OptionRow(
    option: PollOption,
    total: Int,
    selected: Boolean,
    showResults: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    val bandShape = RoundedCornerShape(12.dp)
    // An empty voter list is treated like a missing one, so no blank names line is drawn under the
    // row.
    val voters = option.voters?.takeIf { it.isNotEmpty() }
    val percent = RuFormats.votePercent(option.count, total)
    // The band colour is worked out against the theme's card colour, since that is what shows
    // through the translucent container tint.
    val card = LocalAppPalette.current.card
    val fill = resultFill(selected, scheme.primaryContainer, scheme.onSurface, card)
    // The label, percentage, count and mark colours are all checked against the same fill. The
    // marks pass 3.0 where the text colours use readableOn's default.
    val textColor = readableOn(fill, scheme.onSurface)
    val accent = readableOn(fill, scheme.primary)
    val secondary = readableOn(fill, scheme.onSurfaceVariant)
    val mark = if (selected) readableOn(fill, scheme.primary, 3.0) else readableOn(fill, scheme.outline, 3.0)
    // For an option "Суббота" that is selected while results are hidden, this builds "Суббота. Ваш
    // голос". With results shown, the percentage and the pluralised vote count are inserted after
    // the option text.
    val speech = buildString {
        append(option.text)
        if (showResults) append(". ").append(percent).append(", ").append(RuPlural.votes.count(option.count))
        if (selected) append(". Ваш голос")
    }

    Column(Modifier.padding(bottom = 8.dp)) {
        // The clip comes before border and selectable, so the press ripple and the bar stay inside
        // the rounded band. A selected row gets a thicker primary-coloured outline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clip(bandShape)
                .border(
                    width = if (selected) 1.6.dp else 1.dp,
                    color = if (selected) scheme.primary else scheme.outlineVariant,
                    shape = bandShape,
                )
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                // The whole row is announced as one item with its text, result and selection.
                .semantics(mergeDescendants = true) {
                    contentDescription = speech
                },
        ) {
            // Result bar filling the row in proportion to the option's share of the votes.
            if (showResults) {
                // matchParentSize takes the band's size, as measured from the content Row, without
                // affecting that size. The inner box then fills a fraction of the width. For
                // example, 3 votes out of 12 gives 0.25, so the bar covers a quarter of the row.
                Box(Modifier.matchParentSize()) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(voteFraction(option.count, total))
                            .background(fill),
                    )
                }
            }
            // The visible content is already described by the row's semantics above.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp)
                    .clearAndSetSemantics { },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the merged row semantics already
                // announce the selection as "Ваш голос".
                Icon(
                    if (selected) XionIcons.checkCircle else XionIcons.radioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = mark,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = option.text,
                    modifier = Modifier.weight(1f),
                    style = type.bodyLarge,
                    color = textColor,
                )

                // Both the formatted percentage and the raw count appear only with results. The
                // count is plain digits, while the spoken description uses the pluralised form.
                if (showResults) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = percent,
                        style = type.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = accent,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = option.count.toString(),
                        style = type.bodyMedium,
                        color = secondary,
                    )
                }
            }
        }

        // Voter names under the option when results are shown and voters are known.
        if (showResults && voters != null) {
            // A start padding of 34dp equals the row's 12dp horizontal padding plus the 22dp mark,
            // so names start just after the icon column.
            Text(
                text = voters.joinToString(", ") { it.userName },
                modifier = Modifier.padding(start = 34.dp, top = 3.dp),
                style = type.bodyMedium,
                color = scheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Composites [container] over [card] starting at alpha .75 (selected) or .4, lowering the alpha in
 * .05 steps down to .1 until [text] reaches a 4.5:1 contrast ratio against the result.
 */
fun resultFill(selected: Boolean, container: Color, text: Color, card: Color): Color {
    // The loop stops as soon as the text reaches 4.5:1 or the alpha no longer exceeds .1. The
    // result can therefore still fall short of 4.5 if even the faintest tint fails. For example,
    // an unselected row measuring 4.2 at .4 and 4.6 at .35 returns the .35 composite.
    var a = if (selected) .75f else .4f
    // compositeOver flattens the translucent container onto the card, giving an opaque colour that
    // contrastRatio can measure.
    var f = container.copy(alpha = a).compositeOver(card)
    while (a > .1f && contrastRatio(text, f) < 4.5) { a -= .05f; f = container.copy(alpha = a).compositeOver(card) }
    return f
}

// Maximum length of a custom answer.
private const val CUSTOM_MAX_LENGTH = 200

/**
 * Shows a text-field dialog for a free-form answer and hands the trimmed text to onVote. Dismissal
 * goes through onDismiss, whether from the cancel button or from outside the dialog.
 */
@Composable
private fun CustomVoteDialog(onVote: (String) -> Unit, onDismiss: () -> Unit) {
    // The draft survives configuration changes while the dialog is shown. Because the dialog
    // leaves composition when closed, reopening it starts from an empty field.
    var text by rememberSaveable { mutableStateOf("") }
    // The requester is remembered and used as the effect key, so the focus request runs once each
    // time the dialog enters composition rather than on every keystroke.
    val focus = remember { FocusRequester() }
    // Focus the field as soon as the dialog opens.
    LaunchedEffect(focus) { focus.requestFocus() }
    // Input is cut to CUSTOM_MAX_LENGTH characters on every change, so pasted text longer than the
    // limit is truncated rather than rejected. The counter then reads 200/200. Length is counted
    // in Kotlin string characters, and the submitted answer may be shorter after trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Свой вариант") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(CUSTOM_MAX_LENGTH) },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                placeholder = { Text("Например: в субботу, после полудня") },
                supportingText = { Text("${text.length}/$CUSTOM_MAX_LENGTH") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
        },
        confirmButton = {
            // A blank answer can't be submitted; the answer is trimmed on submit.
            Button(onClick = { onVote(text.trim()) }, enabled = text.isNotBlank()) {
                Text("Проголосовать")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * This is the body text of the permanent-delete confirmation in PollCard. It is declared public at
 * top level, so it is visible outside this file as well.
 */
const val POLL_DELETE_TEXT = "Голосование и все голоса будут удалены без возможности восстановления."
