/*
 * Building blocks for grouped settings screens: a scaffold with a tinted background and an
 * optional collapsing title, cards that hold rows, and the rows themselves. SettingsGroup first
 * runs its builder to collect the rows. It then draws them inside a glass card and publishes the
 * card's backing and foreground colours through composition locals. Rows read these locals through
 * settingsText, so their text colour is tuned to the card they sit on. Outside a group, text falls
 * back to the plain card colour.
 */
package ru.garsario.garsario.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.ui.appGlass
import ru.garsario.garsario.ui.appGlassColors
import ru.garsario.garsario.ui.glassForeground
import ru.garsario.garsario.ui.usableGlassBackdrop
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.Switch
import ru.garsario.garsario.ui.net.NetAwareTitle
import ru.garsario.garsario.ui.platform.LocalBackDispatcher

/** Backing colour of the enclosing settings card; null outside a group. */
private val LocalSettingsBacking = staticCompositionLocalOf<Color?> { null }

/** Start inset of row text when the row has an icon: 16 + 30 + 14. */
val ROW_TEXT_START = 60.dp

/**
 * Passes the preferred colour and the current backing to glassForeground, and recomputes only when
 * either one changes.
 */
@Composable
private fun settingsText(preferred: Color, fallback: Color = groupCardColor()): Color {
    // Inside a SettingsGroup the provided card backing always wins, so the fallback only matters
    // outside a group. For example, secondaryTextOn(bg) inside a card resolves against
    // glass.backing, not bg.
    val backing = LocalSettingsBacking.current ?: fallback
    return remember(preferred, backing) { glassForeground(preferred, backing) }
}

/**
 * Page background: dark palettes mix 45% toward black, light palettes mix 10% toward a neutral
 * grey. The result is remembered per palette.
 */
@Composable
fun groupedBackground(): Color {
    val p = LocalAppPalette.current
    return remember(p) {
        if (p.isDark) lerp(p.background, Color.Black, 0.45f) else lerp(p.background, Color(0xFF8E8E93), 0.10f) }
}

/**
 * The card colour is the palette surface. It is also the default fallback backing for
 * settingsText.
 */
@Composable
fun groupCardColor(): Color {
    val p = LocalAppPalette.current
    return if (p.isDark) p.surface else p.surface
}

/**
 * Muted onSurfaceVariant text, resolved through settingsText with bg used only as the fallback
 * backing.
 */
@Composable
fun secondaryTextOn(bg: Color): Color {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    return settingsText(muted, bg)
}

/** Darkens [color] until white content on it reaches a 3.05:1 contrast ratio; falls back to black. */
fun settingsIconBacking(color: Color): Color {
    // Alpha is dropped so the contrast check runs on an opaque colour.
    val opaque = color.copy(alpha = 1f)
    // Step runs 0..100, so the mix goes from the colour itself (0%) to pure black (100%) in 1%
    // steps. The first step that passes is returned, so a colour that already passes comes back
    // unchanged.
    repeat(101) { step ->
        val backing = androidx.compose.ui.graphics.lerp(opaque, Color.Black, step / 100f)
        if (contrastRatio(Color.White, backing) >= 3.05) return backing
    }
    // Reached only when no step passes, pure black included.
    return Color.Black
}

/**
 * A 30dp rounded tile with a white 18dp decorative glyph. The backing is remembered per colour
 * because the search can run up to 101 contrast checks.
 */
@Composable
fun SettingsIcon(icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    val backing = remember(color) { settingsIconBacking(color) }
    Box(modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(backing), contentAlignment = Alignment.Center
    ) { Icon(icon, null, Modifier.size(18.dp), Color.White) }
}

/**
 * A card of rows with an optional header above it and an optional footer below it.
 */
@Composable fun SettingsGroup(
    modifier: Modifier = Modifier, header: String? = null, footer: String? = null, content: SettingsGroupScope.() -> Unit
) {
    // The builder runs eagerly to fill scope.items. If a group has no items, nothing is drawn at
    // all, header and footer included.
    val scope = SettingsGroupScope(); content(scope); if (scope.items.isEmpty()) return
    val bg = groupedBackground(); val card = groupCardColor()
    // Whether a glass backdrop is available changes the glass colours, so it is part of the
    // remember keys below.
    val content = MaterialTheme.colorScheme.onSurface; val sampled = usableGlassBackdrop() != null
    val glass = remember(card, content, sampled) { appGlassColors(card, content, sampled) }
    val secondaryContent = MaterialTheme.colorScheme.onSurfaceVariant
    // Header and footer sit on the page background, so their colours come from bg rather than the
    // card.
    val sectionText = remember(bg, secondaryContent, sampled) { appGlassColors(bg, secondaryContent, sampled) }

    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        header?.let {
            // The header chip takes its glass tone from the grouped background behind it, not from the card.
            Text(it.uppercase(), modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 6.dp).appGlass(
                bg, secondaryContent, RoundedCornerShape(8.dp)
            ).padding(horizontal = 8.dp, vertical = 4.dp).semantics { heading() },
                color = sectionText.foreground, style = MaterialTheme.typography.labelLarge
            )
        }
        // Rows read these locals: settingsText resolves against glass.backing, and rows with an
        // unspecified title colour inherit glass.foreground.
        CompositionLocalProvider(
            LocalSettingsBacking provides glass.backing, LocalContentColor provides glass.foreground
        ) {
            // The card itself, with 24dp corners, drawn with the card colour.
            Column(Modifier.fillMaxWidth().appGlass(card, content, RoundedCornerShape(24.dp))
            ) {
                // A divider goes before every item except the first. Each divider is indented by
                // that item's own dividerStart, for example ROW_TEXT_START so it lines up under
                // row text past the icon.
                scope.items.forEachIndexed { index, (dividerStart, item) ->
                    if (index > 0) { HorizontalDivider(Modifier.padding(start = dividerStart), thickness = 0.8.dp, color = MaterialTheme.colorScheme.outlineVariant
                    )}
                    // Items are invoked inside the provider, so they see the card's backing and
                    // foreground.
                    item()
                }
            }
        }
        // Unlike the header, the footer keeps its case and is not marked as a heading.
        footer?.let {
            Text(it, modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp).appGlass(
                bg, secondaryContent, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
                color = sectionText.foreground, style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * A 28dp square spacer; inside a Column it acts as the vertical gap between groups.
 */
@Composable fun GroupSpacer() { Spacer(Modifier.size(28.dp)) }

/**
 * By default a chevron is shown exactly when the row is clickable.
 */
@Composable fun SettingsRow(
    title: String, icon: ImageVector? = null, iconColor: Color = SettingsColors.gray,
    value: String? = null, badge: Int = 0, onClick: (() -> Unit)? = null, chevron: Boolean = onClick != null,
    titleColor: Color = Color.Unspecified, modifier: Modifier = Modifier, trailing: @Composable (RowScope.() -> Unit)? = null
) {
    val card = groupCardColor()
    // The row is clickable only when onClick is given. The click is applied before padding, so the
    // whole row of at least 56dp is the touch target.
    Row(modifier.fillMaxWidth().heightIn(min = 56.dp).let { base -> onClick?.let { click ->
            base.clickable(role = Role.Button, onClick = click) } ?: base
        }.padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // 16dp start padding + 30dp icon + 14dp gap = 60dp, the ROW_TEXT_START value.
        icon?.let { SettingsIcon(it, iconColor); Spacer(Modifier.width(14.dp)) }
        // The title takes all leftover width, up to two lines. An explicit titleColor is used
        // first, otherwise the inherited content colour; either is then adjusted against the
        // backing.
        Text(title, modifier = Modifier.weight(1f),
            color = settingsText(titleColor.takeIf { it != Color.Unspecified } ?: LocalContentColor.current),
            fontSize = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 2
        )
        // The value is capped at 170dp and one line, so a long value cannot crowd out the title.
        if (value != null) { Spacer(Modifier.width(8.dp)); Text(value, modifier = Modifier.widthIn(max = 170.dp),
                color = secondaryTextOn(card), fontSize = 16.sp, textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // Trailing content comes after the value and before the badge and chevron.
        trailing?.invoke(this)
        // The badge shows only for positive counts. Its description announces the count to
        // accessibility services.
        if (badge > 0) { Spacer(Modifier.width(8.dp)); Badge(
                modifier = Modifier.semantics { contentDescription = "Новых: $badge" },
                containerColor = SettingsColors.red, contentColor = glassForeground(Color.White, SettingsColors.red)
            ) { Text(badge.toString(), Modifier.padding(horizontal = 2.dp), fontSize = 13.sp) }
        }
        if (chevron) { Spacer(Modifier.width(4.dp)); Icon(XionIcons.chevronRight, null, Modifier.size(22.dp), secondaryTextOn(card)) } }
}

/**
 * The whole row toggles and is exposed as a switch. The Switch gets a null callback, so it only
 * displays state and taps reach the row. No onClick is passed, so no chevron appears.
 */
@Composable fun SettingsSwitchRow(
    title: String, checked: Boolean, onChange: (Boolean) -> Unit, icon: ImageVector? = null,
    iconColor: Color = SettingsColors.gray
) = SettingsRow(
    title, icon = icon, iconColor = iconColor,
    modifier = Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange),
    trailing = { Switch(checked, null) }
)

/**
 * Centred, full-width text button. When enabled is false, clicks are ignored.
 */
@Composable fun SettingsActionRow(title: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp
            ), contentAlignment = Alignment.Center
    ) { Text(title, color = settingsText(color), fontSize = 17.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center) }
}

/**
 * Free-form content inside a card, for things that are not standard rows.
 */
@Composable fun SettingsBlockContent(content: @Composable ColumnScope.() -> Unit) {
    // Same 16.dp start inset as SettingsRow.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), content = content)
}

/** Default back arrow of a settings top bar: hands the press to the innermost BackHandler. */
@Composable fun IosBackIcon() {
    val dispatcher = LocalBackDispatcher.current
    IconButton(onClick = { dispatcher.dispatch() }) { Icon(XionIcons.arrowBack, "Назад") }
}

@Composable fun GroupedSettingsScaffold(
    title: String, navigationIcon: @Composable () -> Unit = { IosBackIcon() },
    snackbar: SnackbarHostState? = null, contentWindowInsets: WindowInsets? = null,
    largeTitle: Boolean = true, content: @Composable ColumnScope.() -> Unit
) {
    // largeTitle uses a collapsing large top bar; otherwise a regular top bar.
    val bg = groupedBackground(); val behavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(rememberTopAppBarState())
    // Both container colours are bg, so the bar keeps the page tint when content scrolls under it.
    val colors = TopAppBarDefaults.topAppBarColors(containerColor = bg, scrolledContainerColor = bg)
    val typography = MaterialTheme.typography
    // The nested scroll link is attached only for the large title, which is the only bar using the
    // collapse behaviour. The large bar draws its expanded title with headlineMedium, so a local
    // theme override enlarges it to 34sp bold. A null contentWindowInsets falls back to the
    // Scaffold defaults.
    Scaffold(modifier = if (largeTitle) Modifier.nestedScroll(behavior.nestedScrollConnection) else Modifier, topBar = {
            if (largeTitle) MaterialTheme(
                    typography = typography.copy(headlineMedium = typography.headlineMedium.copy(
                            fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp))
                ) { LargeTopAppBar(title = { NetAwareTitle { Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1) } },
                        navigationIcon = navigationIcon, colors = colors, scrollBehavior = behavior
                    )
                }
            else TopAppBar(title = { Text(title) }, navigationIcon = navigationIcon, colors = colors)
        }, snackbarHost = { snackbar?.let { SnackbarHost(it) }
        }, containerColor = bg, contentWindowInsets = contentWindowInsets ?: ScaffoldDefaults.contentWindowInsets
    ) { padding -> Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()
        ).padding(PaddingValues(top = 8.dp, bottom = 32.dp)), content = content)
    }
}
