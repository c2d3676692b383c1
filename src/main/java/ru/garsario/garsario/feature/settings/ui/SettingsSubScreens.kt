/*
 * Three settings screens (calls, events and statuses) each get a SettingsViewModel through
 * xionViewModel, collect its flows with collectAsStateWithLifecycle, and build groups of rows
 * inside GroupedSettingsScaffold. Each slider keeps a nullable local drag value that replaces the
 * stored value while a gesture runs and goes back to null when the gesture ends. The events slider
 * writes on every change of whole day, and the photo slider previews during the drag and saves
 * once on release. A failed jump to call diagnostics shows a snackbar. The status lifetime is
 * picked in a bottom sheet that hides with animation before it is dismissed and the pick is
 * applied.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.CallDiagnosticsRoute
import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Slider
import ru.garsario.garsario.ui.settings.GroupSpacer
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsBlockContent
import ru.garsario.garsario.ui.settings.SettingsColors
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.SettingsRow
import ru.garsario.garsario.ui.settings.SettingsSwitchRow

/**
 * Раздел «Звонки»: режим слабой связи, выбор аудиоустройства и переход к
 * техническим записям о звонках (`CallDiagnosticsRoute`).
 */
@Composable
fun CallsSettingsScreen(nav: NavHostController, onBack: () -> Unit) {
    val vm = xionViewModel<SettingsViewModel>()
    val weak by vm.weakNet.collectAsStateWithLifecycle()
    val audioRoute by vm.audioRoute.collectAsStateWithLifecycle()
    // One snackbar host survives recomposition and is shared by the scaffold and the diagnostics
    // click handler.
    val snack = remember { SnackbarHostState() }
    // The click lambda is not a coroutine, so showing the snackbar from it needs a
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    GroupedSettingsScaffold(
        title = "Звонки",
        navigationIcon = { BackButton(onBack) },
        snackbar = snack,
        largeTitle = false,
    ) {
        SettingsGroup(
            footer = "Делает голос разборчивее и устойчивее к обрывам при плохом интернете: " +
                "коррекция потерь, экономный битрейт с подстройкой под связь и запас на короткие провалы.",
        ) {
            item {
                // The switch has no local state: it shows the collected weakNet value and hands
                // each toggle to setWeakNet, so it changes only once the flow emits.
                SettingsSwitchRow(
                    title = "Режим слабой связи",
                    checked = weak,
                    onChange = vm::setWeakNet,
                    icon = XionIcons.networkCheck,
                    iconColor = SettingsColors.green,
                )
            }
        }
        GroupSpacer()
        SettingsGroup(
            header = "Звук в звонках",
            footer = "Куда направлять звук в начале разговора. «Как обычно» — видеозвонок в " +
                "громкую связь, голосовой в разговорный динамик. Выбранное устройство используется " +
                "всегда, даже если подключена Bluetooth-гарнитура. Гарнитура, подключённая во время " +
                "разговора, звук больше не перехватывает — переключиться на неё можно кнопкой в звонке.",
        ) {
            item(dividerInset = 16.dp) {
                SettingsBlockContent {
                    // The picker is stateless about the chosen route: it shows audioRoute and
                    // reports a new pick through setAudioRoute.
                    AudioRoutePicker(audioRoute, vm::setAudioRoute)
                }
            }
        }
        GroupSpacer()
        SettingsGroup(footer = "Пригодятся, если звонок не получился.") {
            item {
                SettingsRow(
                    title = "Технические записи о звонках",
                    icon = XionIcons.descriptionOutlined,
                    iconColor = SettingsColors.gray,
                    onClick = {
                        val opened = nav.open(CallDiagnosticsRoute)
                        if (!opened) scope.launch { showDiagnosticsUnavailable(snack) }
                    },
                )
            }
        }
    }
}

/** Выпадающий выбор [AudioRoutePref]. */
@Composable
private fun AudioRoutePicker(
    pref: AudioRoutePref,
    onChange: (AudioRoutePref) -> Unit,
) {
    // This is plain remember, not rememberSaveable, so the menu comes back closed after the
    // activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The field only displays the current title: it is read-only with a no-op onValueChange,
        // so a value can change only through the menu items below.
        OutlinedTextField(
            value = pref.title,
            onValueChange = {},
            readOnly = true,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .semantics { contentDescription = "Звук в звонках" },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true,
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Every enum entry is listed in declaration order, and the current one is not marked.
            // Picking closes the menu first and then reports the option, even if it equals the
            // current one.
            AudioRoutePref.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    onClick = {
                        expanded = false
                        onChange(option)
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}

/**
 * Раздел «Мероприятия»: горизонт бейджа ближайших мероприятий.
 */
@Composable
fun EventsSettingsScreen(onBack: () -> Unit) {
    val vm = xionViewModel<SettingsViewModel>()
    val badge by vm.eventBadgeDays.collectAsStateWithLifecycle()

    // Во время жеста показываем позицию ползунка, иначе — сохранённое значение.
    var dragBadge by remember { mutableStateOf<Float?>(null) }
    // A drag at 7.4 shows 7. When no drag is running, dragBadge is null and the stored badge is
    // shown.
    val badgeShown = dragBadge?.roundToInt() ?: badge

    GroupedSettingsScaffold(
        title = "Мероприятия",
        navigationIcon = { BackButton(onBack) },
        largeTitle = false,
    ) {
        SettingsGroup(
            header = "Бейдж ближайших мероприятий",
            footer = "За сколько ближайших дней считать события для второго бейджа на значке «Мероприятия».",
        ) {
            item {
                SettingsRow(
                    title = "Считать на",
                    icon = XionIcons.eventNoteOutlined,
                    iconColor = SettingsColors.orange,
                    value = "$badgeShown дн.",
                )
            }
            item(dividerInset = 16.dp) {
                SettingsBlockContent {
                    Slider(
                        value = dragBadge ?: badge.coerceIn(1, 60).toFloat(),
                        onValueChange = {
                            dragBadge = it
                            // Сохраняем только при смене целого числа дней.
                            val d = it.roundToInt()
                            if (d != badge) vm.setEventBadgeDays(d)
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "Бейдж ближайших мероприятий"
                            // The spoken state follows the same badgeShown as the visible row, so
                            // screen readers hear the drag position during a gesture.
                            stateDescription = "$badgeShown дн."
                        },
                        valueRange = 1f..60f,
                        steps = 58,
                        onValueChangeFinished = {
                            dragBadge = null
                        },
                    )
                }
            }
        }
    }
}

/**
 * These bounds set the photo slider's range, its step count and the clamp on the stored seconds.
 */
private const val PHOTO_MIN = 2
private const val PHOTO_MAX = 30

/**
 * Раздел «Статусы»: сколько секунд показывается фото и через сколько
 * удаляются статусы.
 */
@Composable
fun StatusSettingsScreen(onBack: () -> Unit) {
    val vm = xionViewModel<SettingsViewModel>()
    // shared supplies both statusPhotoSeconds and statusTtlHours for this screen.
    val shared by vm.shared.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    // The collection is keyed on vm, so it restarts only for a new view model instance. Because
    // showSnackbar suspends, messages are shown one after another in the order they arrive.
    LaunchedEffect(vm) {
        vm.messages.collect { m -> snack.showSnackbar(m) }
    }
    // This is saveable, so an open lifetime sheet reopens after the activity is recreated.
    var showTtlSheet by rememberSaveable { mutableStateOf(false) }

    // Во время жеста показываем позицию ползунка, сохраняем один раз на отпускании.
    var dragValue by remember { mutableStateOf<Float?>(null) }
    // A drag at 12.6 shows 13 s. Once the gesture ends, the saved statusPhotoSeconds is shown
    // again.
    val shownSeconds = dragValue?.roundToInt() ?: shared.statusPhotoSeconds

    GroupedSettingsScaffold(
        title = "Статусы",
        navigationIcon = { BackButton(onBack) },
        snackbar = snack,
        largeTitle = false,
    ) {
        SettingsGroup(
            header = "Показ фото",
            footer = "Сколько секунд фотография держится на экране, прежде чем лента листает " +
                "дальше. Действует у всех участников.",
        ) {
            item {
                SettingsRow(
                    title = "Показывать фото",
                    icon = XionIcons.timerOutlined,
                    iconColor = SettingsColors.pink,
                    value = "$shownSeconds с",
                )
            }
            item(dividerInset = 16.dp) {
                SettingsBlockContent {
                    Slider(
                        value = dragValue ?: shared.statusPhotoSeconds.coerceIn(PHOTO_MIN, PHOTO_MAX).toFloat(),
                        onValueChange = {
                            dragValue = it
                            // Предпросмотр без сохранения; сохранение — на отпускании ниже.
                            vm.previewStatusPhotoSeconds(it.roundToInt())
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "Показ фото в «Статусах»"
                            // The accessibility state is built from shownSeconds, so during a drag
                            // it speaks the previewed value rather than the saved one.
                            stateDescription = RuPlural.seconds.count(shownSeconds)
                        },
                        valueRange = PHOTO_MIN.toFloat()..PHOTO_MAX.toFloat(),
                        // 2..30 — 29 значений, между крайними 27 промежуточных шагов.
                        steps = PHOTO_MAX - PHOTO_MIN - 1,
                        onValueChangeFinished = {
                            // Сохраняем видимое значение один раз.
                            dragValue?.let { vm.saveStatusPhotoSeconds(it.roundToInt()) }
                            dragValue = null
                        },
                    )
                }
            }
        }
        GroupSpacer()
        SettingsGroup(footer = "Статусы удаляются сами через это время.") {
            item {
                SettingsRow(
                    title = "Статусы исчезают через",
                    icon = XionIcons.autoDeleteOutlined,
                    iconColor = SettingsColors.gray,
                    value = RuFormats.statusTtlLabel(shared.statusTtlHours),
                    onClick = { showTtlSheet = true },
                )
            }
        }
    }

    // The sheet is composed outside the scaffold and only while the flag is true. Its onDismiss
    // clears the flag, which takes it out of composition.
    if (showTtlSheet) {
        StatusTtlSheet(
            hours = shared.statusTtlHours,
            onPick = vm::saveStatusTtlHours,
            onDismiss = { showTtlSheet = false },
        )
    }
}

/** Шторка выбора срока жизни статусов. */
@Composable
private fun StatusTtlSheet(
    hours: Int,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet state is created per sheet appearance, so each opening starts fresh.
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // Сначала прячем шторку с анимацией, затем закрываем её и применяем выбор.
    fun close(after: () -> Unit = {}) {
        // invokeOnCompletion runs whether the hide animation finished or was cancelled. onDismiss
        // then removes the sheet, and only after that is the pick passed on.
        scope.launch { sheetState.hide() }.invokeOnCompletion {
            onDismiss()
            after()
        }
    }

    // Swiping the sheet away or tapping the scrim calls onDismiss directly, skipping the hide
    // animation path and leaving the lifetime unchanged.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text(
            text = "Через сколько удалять статусы",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        )
        Column(
            modifier = Modifier.selectableGroup().padding(bottom = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each option is destructured into hours and label. A row is marked only when its
            // hours equal the current value, so an unlisted value marks no row.
            RuFormats.statusTtlOptions.forEach { (h, label) ->
                val selected = h == hours
                // The selectable rows with Role.RadioButton inside selectableGroup carry the radio
                // semantics. The icon therefore has a null description, and picking the marked row
                // still calls onPick after the sheet closes.
                ListItem(
                    modifier = Modifier.selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = { close { onPick(h) } },
                    ),
                    headlineContent = { Text(label) },
                    leadingContent = {
                        Icon(
                            if (selected) XionIcons.checkCircle else XionIcons.circleOutlined,
                            contentDescription = null,
                            tint = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}
