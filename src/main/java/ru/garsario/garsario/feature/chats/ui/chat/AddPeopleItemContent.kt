/*
 * Draws one row of a lazy people-picker list: avatar, name, optional @login and a check icon for
 * the person at index, with a tap calling onToggle for that person. Picked state is read from
 * state.picked by id on every composition, so the caller must update state for the icon and spoken
 * state to change. The click and semantics lambdas come from private helpers and are remembered,
 * so they are rebuilt only when their inputs change.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.motion.ListItem
import androidx.compose.material3.Text
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.avatar.UserAvatar
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

// Row of the add-people list: a checkable person entry.
class AddPeopleItemContent(
    private val items: List<PersonPick>,
    private val state: AddPeopleState,
    private val onToggle: (PersonPick) -> Unit,
    private val scheme: ColorScheme
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, because items[index] throws otherwise, so the list's item
        // count must come from this same items list.
        val p = items[index]
        // Selection is matched by id, so two entries with the same id always show the same picked
        // state.
        val picked = p.id in state.picked
        // An empty login gives null supporting content, so the row shows only the name and no bare
        // @ line.
        val subLabel: (@Composable () -> Unit)? =
            if (p.login.isNotEmpty()) pickLoginLabel(p) else null
        ListItem(
            headlineContent = pickHeadline(p),
            modifier = Modifier
                .heightIn(min = 64.dp)
                .clickable(
                    onClickLabel = picked
                        .let { if (it) "Убрать отметку" else "Отметить" },
                    role = Role.Checkbox,
                    onClick = remember(onToggle, p) {
                        toggleClick(onToggle, p)
                    })
                .semantics(properties = remember(p, picked) {
                    toggleSemantics(p, picked)
                }),
            supportingContent = subLabel,
            leadingContent = pickLeading(p),
            trailingContent = pickTrailing(picked, scheme),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
    }
}

private fun pickHeadline(p: PersonPick): @Composable () -> Unit = { Text(p.name, maxLines = 1) }

private fun pickLoginLabel(p: PersonPick): @Composable () -> Unit = { Text("@${p.login}", maxLines = 1) }

private fun pickLeading(p: PersonPick): @Composable () -> Unit =
    { UserAvatar(url = p.avatarUrl, firstName = p.firstName ?: p.name, lastName = p.lastName, size = 40.dp, userId = p.id) }

/** The check mark of the row: filled in the accent colour when the person is picked. */
private fun pickTrailing(picked: Boolean, scheme: ColorScheme): @Composable () -> Unit = {
    Icon(
        if (picked) XionIcons.checkCircle else XionIcons.radioButtonUnchecked,
        null,
        tint = if (picked) scheme.primary else scheme.onSurfaceVariant,
    )
}

private fun toggleClick(onToggle: (PersonPick) -> Unit, p: PersonPick): () -> Unit = { onToggle(p) }

private fun toggleSemantics(p: PersonPick, picked: Boolean): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = p.name
    stateDescription = if (picked) "Отмечено" else "Не отмечено"
}
