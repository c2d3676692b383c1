/*
 * Renders a family settings screen where the user sets the default visibility depth, picks or
 * resets a tree background image, and tunes how strongly that background is lightened.
 * FamilySettingsScreen observes prefs and busy from the view model with lifecycle awareness, and
 * sends chip, picker, reset and slider actions back to it. Messages from the view model are shown
 * in a snackbar. BackgroundPreview draws the current background under a white overlay whose alpha
 * equals the lighten value, so the preview follows slider drags. While busy, a progress bar
 * appears under the top bar and an overlay swallows touches on the content.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.Slider
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.PickKind
import ru.garsario.garsario.ui.platform.rememberFilePicker
import ru.garsario.garsario.ui.platform.resourcePainter

// Настройки семьи: видимость по умолчанию и фон дерева с прозрачностью.
@Composable
fun FamilySettingsScreen(
    onBack: () -> Unit,
    vm: FamilySettingsViewModel = viewModel { FamilySettingsViewModelFactory(this) as FamilySettingsViewModel },
) {
    // Each emission of vm.prefs recomposes the chips, the preview and the slider. Collection
    // pauses while the lifecycle is below STARTED.
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    // One flag drives both the progress bar in the top bar and the touch-blocking overlay at the
    // bottom of the content box.
    val busy by vm.busy.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Image-only picker. Only the first file of the result is handed to the view model as the new
    // background.
    val pick = rememberFilePicker(
        title = "Фон древа",
        kind = PickKind.Images,
        onPicked = { files -> vm.pickBackground(files.first()) },
    )

    // Keyed on vm, so collection restarts only when the view model instance changes. showSnackbar
    // suspends until the snackbar is dismissed, so queued messages appear one at a time.
    LaunchedEffect(vm) {
        vm.messages.collect { snackbar.showSnackbar(it) }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Text(
                            "Настройки · ${vm.familyName}",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = {
                            // Нажатие учитывается только на активном (RESUMED) экране.
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onBack()
                        }) { PlatformBackIcon() }
                    },
                )
                // The 4dp spacer matches the Material3 linear indicator's default height, so the
                // top bar keeps the same height when busy toggles.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                else Spacer(Modifier.height(4.dp))
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The whole settings column scrolls. The 40dp bottom padding leaves room below the
            // slider row.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 40.dp),
            ) {
                SectionHeader("Видимость")
                Spacer(Modifier.height(4.dp))
                Text(
                    "До какого колена по умолчанию вы видны остальным участникам. " +
                        "У каждого родственника значение можно переопределить в его карточке.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per allowed option. A chip is selected only when its value equals
                    // prefs.visibilityKolen, so a stored value outside KOLEN_OPTIONS leaves every
                    // chip unselected.
                    for (k in FamilyPrefs.KOLEN_OPTIONS) {
                        val selected = prefs.visibilityKolen == k
                        // Tapping a chip only calls setVisibility. The selection updates when
                        // prefs emits the new value, not locally.
                        FilterChip(
                            selected = selected,
                            onClick = { vm.setVisibility(k) },
                            label = { Text(RuPlural.kolenLabel(k), style = MaterialTheme.typography.bodyLarge) },
                            leadingIcon = if (selected) {
                                { PlatformSelectedChipIcon() }
                            } else null,
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))
                SectionHeader("Фон дерева")
                Spacer(Modifier.height(8.dp))
                // Receives the whole prefs object, so a new bgUrl or bgLighten redraws the
                // preview.
                BackgroundPreview(prefs)
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(
                        onClick = { pick() },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { PlatformChooseFileLabel() }
                    // The reset button appears only when a custom background URL is stored. With
                    // bgUrl null there is nothing to reset.
                    if (prefs.bgUrl != null) {
                        TextButton(
                            onClick = vm::resetBackground,
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { PlatformResetBackgroundLabel() }
                    }
                }

                Spacer(Modifier.height(24.dp))
                SectionHeader("Прозрачность фона")
                Text(
                    "Насколько высветлять фон, чтобы карточки читались.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Clamped to the slider's 0..0.85 range, so a stored 0.9 is shown as 0.85 and a
                // negative value as 0.
                val lighten = prefs.bgLighten.coerceIn(0.0, 0.85)
                // Computed from the clamped value and used both as the visible label and as the
                // slider's accessibility state, so the two always agree.
                val percent = RuFormats.treeBgLightenPercent(lighten)
                // dragLighten fires on every move for a live preview, and commitLighten fires once
                // on release. steps = 16 adds 16 stops between the ends, which makes 17 intervals
                // of 0.85 / 17 = 0.05.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // contentDescription называет слайдер, stateDescription — текущий процент.
                    Slider(
                        value = lighten.toFloat(),
                        onValueChange = { vm.dragLighten(it.toDouble()) },
                        valueRange = 0f..0.85f,
                        steps = 16, // шаг 0.05
                        onValueChangeFinished = vm::commitLighten,
                        modifier = Modifier
                            .weight(1f)
                            .semantics {
                                contentDescription = "Прозрачность фона"
                                stateDescription = percent
                            },
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(percent, style = MaterialTheme.typography.bodyLarge)
                }
            }

            // Declared after the scrolling column, so it sits on top of it, and matchParentSize
            // covers the full padded box.
            if (busy) {
                // Блокируем касания по содержимому, пока идёт операция.
                Box(
                    Modifier
                        .matchParentSize()
                        .pointerInput(Unit) {
                            // awaitEachGesture restarts for every new touch. Consuming each first
                            // down stops the controls beneath from reacting while busy.
                            awaitEachGesture {
                                awaitFirstDown().consume()
                            }
                        },
                )
            }
        }
    }
}

/**
 * Bold titleMedium heading shared by the three sections of the screen.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

/**
 * Fixed 120dp-high rounded preview. It shows either the remote background or the bundled foliage
 * image, with an optional white wash on top.
 */
@Composable
private fun BackgroundPreview(prefs: FamilyPrefs) {
    // Превью отражает текущий bg_lighten: поверх фона накладывается белая
    // подложка с альфой = bg_lighten.
    val fallback = resourcePainter("drawable/tree_foliage.jpg")
    // A null result from mediaUrl selects the bundled foliage image in the else branch instead of
    // a network load.
    val bgModel = AppConfig.mediaUrl(prefs.bgUrl)
    Box(
        Modifier
            .fillMaxWidth()
            .height(120.dp)
            .clip(RoundedCornerShape(12.dp)),
    ) {
        if (bgModel != null) {
            // The fallback painter serves as both placeholder and error image, so the foliage
            // shows while loading and if the load fails.
            AsyncImage(
                model = bgModel,
                contentDescription = "Фон дерева",
                placeholder = fallback,
                error = fallback,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Local bundled image for when no custom background URL resolves.
            Image(
                painter = fallback,
                contentDescription = "Фон дерева: листва",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Clamped to 0..1 here, not 0..0.85, because it is used directly as an alpha. For example,
        // bgLighten 0.3 gives a white layer at 30% opacity.
        val lighten = prefs.bgLighten.coerceIn(0.0, 1.0).toFloat()
        // At zero, no overlay box is composed at all.
        if (lighten > 0f) {
            Box(
                Modifier.fillMaxSize().background(Color.White.copy(alpha = lighten)),
            )
        }
    }
}

/**
 * Back arrow with a spoken label, placed in the top bar's navigation button.
 */
@Composable
private fun PlatformBackIcon() = Icon(XionIcons.arrowBack, contentDescription = "Назад")

/**
 * Check mark shown only on the selected chip. Its null contentDescription keeps it out of
 * accessibility output.
 */
@Composable
private fun PlatformSelectedChipIcon() = Icon(XionIcons.Done, contentDescription = null, modifier = Modifier.size(18.dp))

/**
 * Label for the button that opens the image picker.
 */
@Composable
private fun PlatformChooseFileLabel() = Text("Выбрать файл")

/**
 * Label for the button that calls resetBackground.
 */
@Composable
private fun PlatformResetBackgroundLabel() = Text("Сбросить фон")
