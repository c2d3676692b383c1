/*
 * Shared building blocks for the settings screens: theme-derived text and card colours, a section
 * heading, a clickable card and list-row tile, a count badge, icon buttons with tooltips, and a
 * navigation helper. Colour helpers read the current palette and MaterialTheme and pass the
 * colours through accessibleTone or readableOn, so tiles and headings stay legible on their
 * surface. SettingsTile nests ListItem inside SettingsCard and uses SettingsIconBox and CountBadge
 * for its leading and trailing slots. NavHostController.open wraps navigate so a missing route
 * becomes a false result instead of an exception.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.core.theme.readableOn
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem

/**
 * Public, unlike the internal helpers below, so code outside this package can read it too.
 */
const val SECTION_UNAVAILABLE = "Этот раздел пока недоступен"

/** Цвет поверхности карточек настроек из палитры темы. */
@Composable
internal fun settingsCardColor(): Color = LocalAppPalette.current.card

/** Цвет `primary`, подобранный для читаемости на [bg]. */
@Composable
internal fun accentTextOn(bg: Color): Color {
    val accent = MaterialTheme.colorScheme.primary
    // Keyed on both colours, so the adjusted tone is recomputed only when the theme primary or the
    // background changes.
    return remember(accent, bg) { accessibleTone(accent, bg) }
}

/** Вторичный текст, читаемый на [bg]. */
@Composable
internal fun mutedTextOn(bg: Color): Color {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // readableOn takes the background first, the reverse of the accessibleTone call above; keep
    // each call's argument order.
    return remember(muted, bg) { readableOn(bg, muted) }
}

/**
 * Section titles sit on the screen background rather than on a card, so the accent is adjusted
 * against background, and heading() lets screen readers jump between sections.
 */
@Composable
internal fun SettingsSection(title: String) {
    Text(
        text = title,
        modifier = Modifier
            .padding(start = 4.dp, end = 4.dp, top = 12.dp, bottom = 8.dp)
            .semantics { heading() },
        color = accentTextOn(MaterialTheme.colorScheme.background),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun SettingsCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The container comes from the app palette and the content colour from the Material scheme.
    val colors = CardDefaults.cardColors(
        containerColor = settingsCardColor(),
        contentColor = MaterialTheme.colorScheme.onSurface,
    )
    val shape = RoundedCornerShape(20.dp)
    // The caller's modifier is applied first; full width plus 10dp bottom padding spaces cards
    // that are stacked in a column.
    val m = modifier.fillMaxWidth().padding(bottom = 10.dp)
    // The Card overload that takes onClick is used only when a handler is given.
    if (onClick != null) Card(onClick = onClick, modifier = m, shape = shape, colors = colors, content = content)
    else Card(modifier = m, shape = shape, colors = colors, content = content)
}

@Composable
internal fun SettingsIconBox(icon: ImageVector) {
    val primary = MaterialTheme.colorScheme.primary
    // A 42dp rounded square tinted with primary at 12% alpha; the icon has no description because
    // the tile title that follows it carries the meaning.
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = null, tint = primary) }
}

@Composable
internal fun CountBadge(count: Int) {
    // Screen readers announce a short label followed by the count instead of the bare number shown
    // in the badge.
    Badge(modifier = Modifier.semantics { contentDescription = "Новых: $count" }) { Text(count.toString()) }
}

/**
 * Строка раздела настроек: ListItem внутри [SettingsCard].
 *
 * [leading] и [supporting] заменяют иконку и подзаголовок по умолчанию.
 */
@Composable
internal fun SettingsTile(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    badge: Int = 0,
    leading: (@Composable () -> Unit)? = null,
    supporting: (@Composable () -> Unit)? = null,
) {
    // Read once here, in composable scope, and captured by the subtitle lambda below.
    val mutedOnCard = mutedTextOn(settingsCardColor())
    SettingsCard(onClick = onClick) {
        ListItem(
            headlineContent = { Text(title, fontWeight = FontWeight.SemiBold) },
            supportingContent = supporting ?: subtitle?.let { text -> { Text(text, color = mutedOnCard) } },
            leadingContent = leading ?: { SettingsIconBox(icon) },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A badge of zero or below is not drawn, and neither is its 8dp spacer.
                    if (badge > 0) {
                        CountBadge(badge)
                        Spacer(Modifier.width(8.dp))
                    }
                    // The chevron is decorative; the whole card is the click target.
                    Icon(XionIcons.chevronRight, contentDescription = null, modifier = Modifier.size(20.dp))
                }
            },
            // Поверхность задаёт SettingsCard — строка не должна перекрашивать её.
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

/** IconButton с подсказкой-tooltip (M3 TooltipBox). */
@Composable
internal fun TooltipIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color? = null,
) {
    // The label is both the tooltip text, shown below the button, and the icon's content
    // description.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        IconButton(onClick = onClick, enabled = enabled) {
            // With a null tint the Icon's own default tint applies.
            if (tint != null) Icon(icon, contentDescription = label, tint = tint)
            else Icon(icon, contentDescription = label)
        }
    }
}

/** Кнопка «Назад» с подсказкой. */
@Composable
internal fun BackButton(onBack: () -> Unit) {
    TooltipIconButton(XionIcons.arrowBack, "Назад", onClick = onBack)
}

/**
 * Переход по [route]. Если маршрута нет в графе, navigate бросает [IllegalArgumentException]:
 * тогда пишем предупреждение в лог и возвращаем false.
 */
internal fun NavHostController.open(route: Any, singleTop: Boolean = true): Boolean {
    // Returns true once navigate returns; launchSingleTop avoids stacking a second copy of the
    // destination when it is already on top.
    return try {
        navigate(route) { launchSingleTop = singleTop }
        true
    } catch (e: IllegalArgumentException) {
        // Only the route's class name is logged; for a String route this is "String".
        Log.w("XionSettings", "экран не найден в графе: ${route::class.simpleName}", e)
        false
    }
}
