/*
 * Shows where the call log file lives, copies the whole log to the clipboard and displays the
 * latest entries. CallDiagnosticsScreen gets the view model, collects its UiState and passes load
 * and copy callbacks down to CallDiagnosticsContent. That content shows a spinner while
 * state.loading is true and otherwise renders DiagnosticsBody. A copy runs in a coroutine that
 * first writes to the clipboard and only then shows a snackbar. TooltipIconButton draws both top
 * bar actions.
 */
package ru.garsario.garsario.feature.settings.diagnostics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.platform.DesktopClipboard

/**
 * Call diagnostics: shows the log file path, a button that copies the whole
 * log to the clipboard, and the most recent entries.
 */
@Composable
fun CallDiagnosticsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CallDiagnosticsViewModel = viewModel {
        // The view model comes from the app graph, wrapped with this entry's SavedStateHandle.
        val provider = Xion.graph.viewModels()[CallDiagnosticsViewModel::class.java]
            ?: error("${CallDiagnosticsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // The viewModel factory lambda runs only when this owner has no stored instance yet, so
        // the graph lookup and provider.get() happen once per entry, inside SavedStateHolder.with
        // for the fresh SavedStateHandle.
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as CallDiagnosticsViewModel }
    },
) {
    // Collection pauses while the lifecycle is below STARTED; each new UiState recomposes
    // everything that reads state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition; a fresh host would drop a snackbar that
    // is already showing.
    val snackbarHost = remember { SnackbarHostState() }
    // The scope is cancelled when this composable leaves composition, which also stops a pending
    // copy or snackbar.
    val scope = rememberCoroutineScope()

    // onCopy reads state.copyText when it is clicked, before launching, so the text copied is the
    // text current at that moment.
    CallDiagnosticsContent(
        state = state,
        snackbarHost = snackbarHost,
        onBack = onBack,
        onRefresh = viewModel::load,
        onCopy = {
            val text = state.copyText
            scope.launch {
                // showSnackbar suspends until the snackbar is dismissed,
                // so copy first, then show the snackbar.
                val copied = DesktopClipboard.copyText(text)
                // A false result from copyText shows no message, so a failed copy gives no
                // feedback here.
                if (copied) snackbarHost.showSnackbar("Журнал скопирован — вставьте его в сообщение")
            }
        },
        modifier = modifier,
    )
}

@Composable
private fun CallDiagnosticsContent(
    state: CallDiagnosticsViewModel.UiState,
    snackbarHost: SnackbarHostState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Refresh is disabled while loading, so load cannot be triggered again while a load is in
    // flight.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Диагностика звонков") },
                navigationIcon = {
                    TooltipIconButton(XionIcons.arrowBack, "Назад", onBack)
                },
                actions = {
                    TooltipIconButton(
                        XionIcons.refresh,
                        "Обновить",
                        onRefresh,
                        enabled = !state.loading,
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding ->
        if (state.loading) {
            // Scaffold padding is applied so the spinner centres in the area below the top bar.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        } else {
            // The body appears only after loading ends, so it never shows a half-filled state.
            DiagnosticsBody(state, padding, onCopy)
        }
    }
}

@Composable
private fun DiagnosticsBody(
    state: CallDiagnosticsViewModel.UiState,
    padding: PaddingValues,
    onCopy: () -> Unit,
) {
    // Read once per composition to shorten the style and colour references below.
    val scheme = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    // padding(padding) sits before verticalScroll, so the top bar inset stays outside the
    // scrolling area, while the 16.dp after it pads the scrolled content and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // --- Explanation ---
        Text(
            "Технические записи о ходе звонков. Нужны, только если что-то не работает: " +
                "скопируйте их и пришлите разработчику.",
            style = type.bodyLarge,
            color = scheme.onSurface.copy(alpha = 0.7f),
        )

        Spacer(Modifier.height(16.dp))

        // --- File path (copyable) ---
        Text(
            "Файл на компьютере",
            style = type.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // Selection lets the user copy the path by hand.
        SelectionContainer {
            // A null path shows a fallback message in its place.
            Text(
                state.path ?: "Файл недоступен: нет доступа к папке журнала",
                style = type.bodyMedium,
            )
        }

        // The copy button that follows is enabled only when state.canCopy is true, and heightIn
        // keeps it at least 56.dp tall even with short content.
        Spacer(Modifier.height(16.dp))

        // --- Copy whole log ---
        Button(
            onClick = onCopy,
            enabled = state.canCopy,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        ) {
            Text("Скопировать журнал")
        }

        Spacer(Modifier.height(16.dp))

        // --- Most recent entries ---
        Text(
            "Последние записи",
            style = type.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = scheme.onSurface.copy(alpha = 0.8f),
        )
        Spacer(Modifier.height(6.dp))
        // The half-transparent container colour sets the log block apart from the surrounding
        // text.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = scheme.surfaceContainerHighest.copy(alpha = 0.5f),
        ) {
            // Padding is on the SelectionContainer, inside the Surface, so the rounded background
            // reaches past the text on every side.
            SelectionContainer(Modifier.padding(12.dp)) {
                // An empty tail shows the placeholder. Monospace keeps log columns aligned;
                // 1.35.em at 13.sp gives a line height of about 17.55.sp.
                Text(
                    text = state.tail.ifEmpty { "Записей пока нет" },
                    fontFamily = FontFamily.Monospace,
                    fontSize = 13.sp,
                    lineHeight = 1.35.em,
                )
            }
        }
    }
}

/** Icon button with a tooltip. */
@Composable
private fun TooltipIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // The tooltip opens below the icon and shows the same label used as the content description.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            TooltipAnchorPosition.Below,
        ),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        // enabled is passed through, so a disabled refresh button does not call onClick.
        IconButton(onClick = onClick, enabled = enabled) {
            Icon(imageVector = icon, contentDescription = label)
        }
    }
}
