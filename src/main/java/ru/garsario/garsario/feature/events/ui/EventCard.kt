package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.util.RuDateFormat
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.SectionConfirmDialog
import ru.garsario.garsario.feature.events.common.SectionMenu
import ru.garsario.garsario.feature.events.common.SectionMenuItem
import ru.garsario.garsario.feature.events.common.sectionCardColors
import ru.garsario.garsario.feature.events.common.sectionCardShape
import ru.garsario.garsario.feature.events.data.FamilyEvent
import ru.garsario.garsario.feature.events.data.Rsvp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FilterChip

/**
 * Full month name, used only for the spoken description of the date leaf; the visible leaf shows
 * the short month from RuFormats instead.
 */
private val LEAF_SPEECH = RuDateFormat("d MMMM")

/**
 * Карточка собрания на общей карточной поверхности разделов: фон [sectionCardColors] + единое
 * скругление [sectionCardShape].
 *
 * Левый «лист» — тонированная плашка с днём и коротким месяцем; справа — заголовок, время и
 * место; ниже — описание (если есть) и ряд RSVP-чипов. Для админа — меню с «Подробности»,
 * «Удалить и сохранить историю» (сносит событие из календаря/ленты, сохраняя историю) и «Удалить
 * безвозвратно» (destructive; окончательное удаление), оба удаления за подтверждением. Выбранный
 * RSVP-чип получает leading-иконку — так выбор различим и без цвета.
 */
@Composable
fun EventCard(
    event: FamilyEvent,
    isAdmin: Boolean,
    rsvpBusy: Boolean,
    onRsvp: (Rsvp) -> Unit,
    onDetails: () -> Unit,
    /** Подтверждённое действие архивации — снести событие и сохранить его историю. */
    onArchive: () -> Unit,
    /** Подтверждённое окончательное (необратимое) удаление события. */
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val ty = MaterialTheme.typography
    // Plain remember, so a pending confirmation is dropped on configuration change and the dialog
    // closes.
    var confirmArchive by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = sectionCardShape,
        colors = sectionCardColors(),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DateLeaf(event)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(event.title, style = ty.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    // A blank location counts as absent, so the time line never ends with a bare "
                    // · ".
                    val place = event.location?.takeIf { it.isNotBlank() }
                    // День — в «листе», здесь время и место.
                    Text(
                        RuFormats.eventCardTime(event.startsAt) + (place?.let { " · $it" } ?: ""),
                        color = cs.onSurfaceVariant,
                        style = ty.bodyLarge,
                    )
                    // Метка семьи, от имени которой собрание (если задана).
                    event.familyName?.let {
                        Text(it, color = cs.primary, style = ty.bodyMedium)
                    }
                }
                // Only admins get the menu, so for everyone else neither confirmation dialog can
                // ever open.
                if (isAdmin) {
                    SectionMenu(
                        listOf(
                            SectionMenuItem("Подробности", XionIcons.InfoOutline, onClick = onDetails),
                            // «Удалить и сохранить историю» — снести из календаря/ленты, сохранив
                            // историю (архив); за подтверждением.
                            SectionMenuItem(
                                "Удалить и сохранить историю",
                                XionIcons.ArchiveOutlined,
                                onClick = { confirmArchive = true },
                            ),
                            // Destructive — окончательное удаление без восстановления, тоже за
                            // подтверждением.
                            SectionMenuItem(
                                "Удалить безвозвратно",
                                XionIcons.DeleteForever,
                                destructive = true,
                                onClick = { confirmDelete = true },
                            ),
                        ),
                    )
                }
            }
            // Only an empty string is skipped here; the spacer and text appear together or not at
            // all.
            event.description?.takeIf { it.isNotEmpty() }?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, style = ty.bodyLarge)
            }
            Spacer(Modifier.height(12.dp))
            // selectableGroup presents the chips to accessibility services as one set of mutually
            // exclusive choices.
            FlowRow(
                modifier = Modifier.selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Chips follow the declaration order of Rsvp.
                for (r in Rsvp.entries) {
                    // A null myRsvp matches no key, so no chip is selected and none shows the
                    // leading icon.
                    val selected = event.myRsvp == r.key
                    FilterChip(
                        selected = selected,
                        onClick = { onRsvp(r) },
                        enabled = !rsvpBusy,
                        modifier = Modifier.heightIn(min = 40.dp),
                        label = { Text(r.choiceLabel, style = ty.bodyLarge) },
                        leadingIcon = if (selected) {
                            { Icon(XionIcons.Action, contentDescription = null, modifier = Modifier.size(18.dp)) }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }

    // Архивация — подтверждение через общий SectionConfirmDialog.
    if (confirmArchive) {
        // Archiving uses the non-destructive style, unlike the permanent delete in
        // EventDeleteDialog.
        SectionConfirmDialog(
            title = "Удалить и сохранить историю?",
            body = "Мероприятие уйдёт в архив. Оно исчезнет из календаря и ленты, но " +
                "история сохранится — её можно посмотреть в «Архиве».",
            confirmLabel = "В архив",
            onConfirm = { confirmArchive = false; onArchive() },
            onDismiss = { confirmArchive = false },
        )
    }
    // Окончательное удаление — через [EventDeleteDialog].
    if (confirmDelete) {
        EventDeleteDialog(
            onConfirm = { confirmDelete = false; onDelete() },
            onDismiss = { confirmDelete = false },
        )
    }
}

/**
 * Подтверждение окончательного удаления мероприятия — [SectionConfirmDialog] с
 * `destructive = true`.
 */
@Composable
fun EventDeleteDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    SectionConfirmDialog(
        title = "Удалить безвозвратно?",
        body = "Мероприятие и все ответы будут удалены без возможности восстановления.",
        confirmLabel = "Удалить",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        destructive = true,
    )
}

/**
 * Плашка-«лист»: крупный день на тонированном фоне + короткий месяц под ним. Цвет текста
 * подбирается под тинт через [readableOn]. Для озвучки дата читается одним описанием.
 */
@Composable
private fun DateLeaf(event: FamilyEvent) {
    val cs = MaterialTheme.colorScheme
    // The tint is translucent, so readableOn would judge contrast against the wrong colour unless
    // it is first flattened onto the card surface below.
    val tint = cs.primaryContainer.copy(alpha = 0.35f)
    // Тинт композится поверх поверхности карточки (palette.card), чтобы контраст fg считался
    // по реальному фону.
    val surface = tint.compositeOver(LocalAppPalette.current.card)
    // fg is chosen against the flattened colour, so it must be recomputed whenever the tint alpha
    // or the card colour changes.
    val fg = readableOn(surface, cs.primary)
    val day = RuFormats.eventCardDay(event.startsAt)
    val mon = RuFormats.eventCardMonth(event.startsAt)
    Column(
        Modifier
            .widthIn(min = 56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(surface)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            // День и месяц озвучиваются одним описанием («15 июня»); дочерние тексты скрыты от
            // семантики.
            .semantics(mergeDescendants = true) { contentDescription = LEAF_SPEECH.format(event.startsAt) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // clearAndSetSemantics hides the day so screen readers speak only the merged
        // contentDescription on the parent, not the date twice.
        Text(
            day,
            color = fg,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.clearAndSetSemantics { },
        )
        // Hidden from semantics for the same reason as the day: the parent description already
        // reads the month.
        Text(
            mon,
            color = fg,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.clearAndSetSemantics { },
        )
    }
}
