/*
 * Settings screen for the app's look: theme pairs, light, dark or scheduled appearance, text size
 * and chat background. Each setting is read from a ThemesViewModel flow and each change goes
 * straight back through a view-model setter, so the screen itself holds only the snackbar state
 * and the open/closed state of its pickers. The theme list has loading, failed and loaded states.
 * Admins also get a catalog editor working on the group that matches the current pair. View-model
 * messages are shown one at a time in the snackbar.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalTime
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.theme.Appearance
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.core.theme.ThemeMode
import ru.garsario.garsario.feature.settings.ui.TextSizeSteps
import ru.garsario.garsario.feature.themes.data.AppThemeDto
import ru.garsario.garsario.feature.themes.data.ThemeGroup
import ru.garsario.garsario.feature.themes.data.ThemePairs
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Slider
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.settings.GroupSpacer
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsBlockContent
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.SettingsRow

/** Короткая подпись режима оформления для строки настроек. */
fun appearanceShortLabel(appearance: Appearance): String = when (appearance.mode) {
    ThemeMode.System -> "Как в Windows"
    ThemeMode.Light -> "Светлая"
    ThemeMode.Dark -> "Тёмная"
    // The schedule label shows the dark window, for example "Тёмная 22:00–07:00".
    ThemeMode.Schedule -> "Тёмная ${appearance.from}–${appearance.to}"
}

/** Экран «Темы»: пары тем, режим оформления и расписание, размер текста, фон чатов. */
@Composable
fun ThemesScreen(onBack: () -> Unit) {
    // The initializer runs only when the owner has no ThemesViewModel yet, and later compositions
    // get the same instance.
    val vm = viewModel<ThemesViewModel>(initializer = { ThemesViewModelInitializer() as ThemesViewModel })
    // Each flow is collected only while the lifecycle is at least STARTED, and the screen reads
    // the latest values.
    val list by vm.list.collectAsStateWithLifecycle()
    val pair by vm.pair.collectAsStateWithLifecycle()
    val appearance by vm.appearance.collectAsStateWithLifecycle()
    val textScale by vm.textScale.collectAsStateWithLifecycle()
    val wallpaper by vm.chatWallpaper.collectAsStateWithLifecycle()
    val strength by vm.wallpaperStrength.collectAsStateWithLifecycle()
    val autumn by vm.autumnWallpaper.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, so later messages wait their turn
    // instead of replacing the one on screen.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    // This is false when no user is signed in, so the catalog editor is hidden.
    val admin = Xion.graph.auth().state.collectAsStateWithLifecycle().value.user?.isAdmin == true

    GroupedSettingsScaffold(
        title = "Темы",
        navigationIcon = { IconButton(onClick = onBack) { Icon(XionIcons.arrowBack, contentDescription = "Назад") } },
        snackbar = snackbar,
    ) {
        SettingsGroup(header = "Тема") {
            item {
                SettingsBlockContent {
                    when (val s = list) {
                        ThemesViewModel.ListState.Loading -> CircularProgressIndicator(Modifier.padding(8.dp))
                        is ThemesViewModel.ListState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(s.message, Modifier.weight(1f))
                            TextButton(onClick = { vm.load() }) { Text("Повторить") }
                        }
                        is ThemesViewModel.ListState.Loaded -> FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A tile is highlighted when its group key equals the current pair's
                            // key, and tapping it selects that group.
                            s.groups.forEach { g -> PairTile(g, s.themes, g.key == pair?.key) { vm.choose(g) } }
                        }
                    }
                }
            }
        }
        if (admin) {
            GroupSpacer()
            SettingsGroup(header = "Каталог тем", footer = "Видно только администраторам.") {
                // The editor gets null while the list is not loaded or when no group matches the
                // current pair. In that case only "save as new" is offered.
                item { ThemeAdmin(vm, (list as? ThemesViewModel.ListState.Loaded)?.groups?.firstOrNull { it.key == pair?.key }) }
            }
        }
        GroupSpacer()
        // The footer and the two hour pickers appear only in Schedule mode.
        SettingsGroup(header = "Оформление", footer = if (appearance.mode == ThemeMode.Schedule) "Тёмная тема включается по расписанию." else null) {
            ThemeMode.entries.forEach { mode ->
                item {
                    // One row per ThemeMode entry, with a check mark on the current mode.
                    SettingsRow(
                        title = mode.title,
                        onClick = { vm.setMode(mode) },
                        chevron = false,
                        trailing = { if (appearance.mode == mode) Icon(XionIcons.check, contentDescription = "Выбрано") },
                    )
                }
            }
            if (appearance.mode == ThemeMode.Schedule) {
                item { TimeRow("Тёмная с", appearance.from, vm::setDarkFrom) }
                item { TimeRow("Тёмная до", appearance.to, vm::setDarkTo) }
            }
        }
        GroupSpacer()
        SettingsGroup(header = "Размер текста") {
            item {
                SettingsBlockContent {
                    // The slider works on indices into TextSizeSteps.scales. steps counts the
                    // inner stops, so size - 2 gives one position per scale: 5 scales give range
                    // 0..4 and steps 3, that is positions 0, 1, 2, 3 and 4. Drags are rounded to
                    // the nearest index.
                    Slider(
                        value = TextSizeSteps.indexOf(textScale).toFloat(),
                        onValueChange = { vm.setTextScaleIndex(Math.round(it)) },
                        valueRange = 0f..TextSizeSteps.scales.lastIndex.toFloat(),
                        steps = TextSizeSteps.scales.size - 2,
                    )
                    // The scale is shown rounded to whole percent, so 1.15 reads "115%".
                    Text("${Math.round(textScale * 100)}%", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        GroupSpacer()
        SettingsGroup(header = "Фон чатов") {
            ChatWallpaperMode.entries.forEach { mode ->
                item {
                    SettingsRow(
                        title = mode.title,
                        onClick = { vm.setWallpaper(mode) },
                        chevron = false,
                        trailing = { if (wallpaper == mode) Icon(XionIcons.check, contentDescription = "Выбрано") },
                    )
                }
            }
            // Pattern strength applies in every mode, while the three leaf sliders appear only for
            // the Autumn background.
            item { PercentSlider("Насыщенность рисунка", strength, vm::setWallpaperStrength) }
            if (wallpaper == ChatWallpaperMode.Autumn) {
                item { PercentSlider("Листопад", autumn.density, vm::setAutumnDensity) }
                item { PercentSlider("Скорость", autumn.speed, vm::setAutumnSpeed) }
                item { PercentSlider("Яркость", autumn.brightness, vm::setAutumnBrightness) }
            }
        }
    }
}

/** Каталог для администратора: новая тема из текущей пары; выбранную — переименовать, сделать по умолчанию, удалить. */
@Composable
private fun ThemeAdmin(vm: ThemesViewModel, selected: ThemeGroup?) {
    // The name field resets to the selected group's title whenever the selection key changes, and
    // to empty when nothing is selected.
    var name by remember(selected?.key) { mutableStateOf(selected?.title.orEmpty()) }
    SettingsBlockContent {
        // The name is capped at 80 characters.
        OutlinedTextField(value = name, onValueChange = { name = it.take(80) }, label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { vm.createFromCurrent(name) }) { Text("Сохранить как новую") }
            if (selected != null) {
                // Rename needs a non-blank name, and "make default" is disabled for the group that
                // is already the default.
                TextButton(onClick = { vm.rename(selected, name) }, enabled = name.isNotBlank()) { Text("Переименовать") }
                TextButton(onClick = { vm.setDefault(selected) }, enabled = !selected.isDefault) { Text("По умолчанию") }
                TextButton(onClick = { vm.delete(selected) }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/** Плитка пары: светлая и тёмная половины с названием; выбранная обведена. */
@Composable
internal fun PairTile(group: ThemeGroup, themes: List<AppThemeDto>, selected: Boolean, onClick: () -> Unit) {
    // The light and dark pair is resolved from the group and the theme list, and recomputed only
    // when either changes.
    val pair = remember(group, themes) { ThemePairs.pairFor(group, themes) }
    val shape = RoundedCornerShape(12.dp)
    // The selected tile gets a 3 dp primary border, the others a 1 dp outline.
    Column(
        Modifier.width(112.dp).clip(shape).clickable(onClick = onClick)
            .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, shape)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.clip(RoundedCornerShape(8.dp))) {
            // The left half is the light theme and the right half the dark one, each showing its
            // background with a 20 dp primary dot in the centre.
            Box(Modifier.size(48.dp).background(pair.light.background)) { Box(Modifier.size(20.dp).align(Alignment.Center).background(pair.light.primary, RoundedCornerShape(10.dp))) }
            Box(Modifier.size(48.dp).background(pair.dark.background)) { Box(Modifier.size(20.dp).align(Alignment.Center).background(pair.dark.primary, RoundedCornerShape(10.dp))) }
        }
        Text(group.title, style = MaterialTheme.typography.labelMedium, maxLines = 1, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun TimeRow(title: String, time: LocalTime, onPick: (LocalTime) -> Unit) {
    // open drives only the dropdown of hour choices.
    var open by remember { mutableStateOf(false) }
    Box {
        SettingsRow(title = title, value = time.toString(), onClick = { open = true })
        // Offers whole hours only, from 00:00 to 23:00. Picking one closes the menu before passing
        // the time on.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            (0 until 24).forEach { h ->
                DropdownMenuItem(text = { Text(LocalTime.of(h, 0).toString()) }, onClick = { open = false; onPick(LocalTime.of(h, 0)) })
            }
        }
    }
}

@Composable
private fun PercentSlider(title: String, value: Int, onChange: (Int) -> Unit) {
    SettingsBlockContent {
        Text("$title: $value%", style = MaterialTheme.typography.bodyMedium)
        // The slider runs from 0 to 100 with no steps, and each move is rounded to an Int percent
        // before onChange.
        Slider(value = value.toFloat(), onValueChange = { onChange(Math.round(it)) }, valueRange = 0f..100f, modifier = Modifier.fillMaxWidth())
    }
}
