/*
 * Shows a family's tree either as a graph from livingTreeView or as the classic tree built from
 * FormalTreeViewModel state, with a segmented switch between them when the graph is available.
 * View-model state is collected into Compose state and passed to FormalTreeContent, which picks a
 * loading, error, empty or canvas view. Tapping a person or the add button sets one shared sheet
 * target, which opens PersonSheet. Submitting calls vm.submit, whose callback closes the sheet and
 * shows a snackbar on success, or routes the error to the sheet or a snackbar.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.feature.families.ui.CenterMessage
import ru.garsario.garsario.feature.families.ui.ErrorWithRetry
import ru.garsario.garsario.feature.families.ui.LoadState
import ru.garsario.garsario.feature.families.ui.LoadingBox
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.feature.tree.ui.LivingTreeView
import ru.garsario.garsario.ui.heritage.HeritageBackground
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.ExtendedFloatingActionButton
import ru.garsario.garsario.ui.motion.Scaffold

/** Графовый вид дерева; null — вид недоступен, показывается только классическое древо. */
val livingTreeView: (@Composable (familyId: String, familyName: String) -> Unit)? =
    { familyId, familyName -> LivingTreeView(familyId, familyName) }

/**
 * Дерево рода — просмотр (+ добавление/редактирование) двумя режимами: графом
 * и классическим древом. Одновременно всегда виден только один — переключатель
 * у верхней кромки. Если графовый вид недоступен, вкладка графа
 * не показывается и остаётся только классическое древо.
 */
@Composable
fun FormalTreeScreen(
    nav: NavHostController,
    vm: FormalTreeViewModel = xionViewModel(),
) {
    // Collection follows the lifecycle, so state updates stop arriving while the screen is below
    // the started state and resume when it returns.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Какой вид открыт по умолчанию: граф (если доступен) или классическое древо.
    val graphAvailable = livingTreeView != null
    // rememberSaveable keeps the chosen mode across configuration changes; the first value is
    // graphAvailable, so the graph opens first whenever it exists.
    var showLiving by rememberSaveable { mutableStateOf(graphAvailable) }
    // True when there is no graph or the user picked the classic tab; it gates the refresh action
    // and the add button, which only make sense for the classic tree.
    val showFormal = !graphAvailable || !showLiving
    // Одна шторка на добавление/редактирование; null — закрыта. Edit(...) несёт
    // редактируемую персону, Add — добавление.
    var sheet by remember { mutableStateOf<SheetTarget?>(null) }
    // Plain remember is used here, so the message is lost on recreation; it is cleared whenever
    // the sheet opens or a submit starts, so an old error never shows on a new form.
    var sheetError by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Древо · ${vm.familyName}",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { BackButton { nav.popBackStack() } },
                actions = {
                    // Обновить — только в классическом режиме.
                    if (showFormal) {
                        // Reloads the classic tree only; the graph view takes just the family id
                        // and name and gets nothing else from this view model.
                        TooltipIconButton(XionIcons.refresh, "Обновить", onClick = { vm.load() })
                    }
                },
            )
        },
        floatingActionButton = {
            // Добавление — только в классическом режиме.
            if (showFormal) {
                ExtendedFloatingActionButton(
                    icon = { Icon(XionIcons.plus, null) },
                    text = { Text("Добавить") },
                    onClick = { sheetError = null; sheet = SheetTarget.Add },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        HeritageBackground(state.heritageUrl, Modifier.fillMaxSize().padding(pad), 0.1f, false) {
            Column(Modifier.fillMaxSize()) {
                if (graphAvailable) {
                    ViewSwitch(showLiving = showLiving, onChange = { showLiving = it })
                }
                // weight(1f) gives this box all the height left under the switch, so either view
                // fills the rest of the column.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (graphAvailable && showLiving) {
                        livingTreeView.invoke(vm.familyId, vm.familyName)
                    } else {
                        FormalTreeContent(
                            state = state,
                            onRetry = { vm.load() },
                            onTapPerson = { p -> sheetError = null; sheet = SheetTarget.Edit(p) },
                        )
                    }
                }
            }
        }
    }

    // The sheet is composed outside the Scaffold only while a target is set; for Add the person is
    // null and the form starts empty.
    sheet?.let { target ->
        val person = (target as? SheetTarget.Edit)?.person
        PersonSheet(
            person = person,
            submitting = state.submitting,
            error = sheetError,
            onSubmit = { kind, form ->
                sheetError = null
                vm.submit(kind, form.toPayload(personId = person?.id)) { err ->
                    if (err == null) {
                        sheet = null
                        // showSnackbar suspends until the message is gone, so it runs in the
                        // screen's scope rather than blocking the callback.
                        scope.launch { snackbar.showSnackbar("Сохранено") }
                    } else {
                        // The callback can arrive after the user has closed the sheet; in that
                        // case the error goes to a snackbar instead of being stored for a sheet
                        // that is no longer shown.
                        if (sheet != null) sheetError = err else scope.launch { snackbar.showSnackbar(err) }
                    }
                }
            },
            onDismiss = { sheet = null },
        )
    }
}

/** Переключатель вида дерева — сегмент: граф или классическое древо. */
@Composable
private fun ViewSwitch(showLiving: Boolean, onChange: (Boolean) -> Unit) {
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 4.dp),
    ) {
        SegmentedButton(
            selected = showLiving,
            onClick = { onChange(true) },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            icon = { Icon(XionIcons.tree, null) },
            label = { Text("Граф") },
        )
        SegmentedButton(
            selected = !showLiving,
            onClick = { onChange(false) },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            icon = { Icon(XionIcons.list, null) },
            label = { Text("Классическое") },
        )
    }
}

/**
 * Maps the tree load state to a view: a spinner while loading, an error with a retry that calls
 * back to load, a plain message for a ready but empty tree, otherwise the canvas.
 */
@Composable
private fun FormalTreeContent(
    state: FormalTreeViewModel.UiState,
    onRetry: () -> Unit,
    onTapPerson: (TreePerson) -> Unit,
) {
    // Binding the state to t lets each branch use its own fields; a failure text such as "Ошибка:
    // timeout" is cut to "timeout" so it does not repeat the heading above it.
    when (val t = state.tree) {
        LoadState.Loading -> LoadingBox()
        is LoadState.Failed -> ErrorWithRetry(
            "Не удалось загрузить древо:\n${t.message.removePrefix("Ошибка: ")}",
            onRetry = onRetry,
        )
        is LoadState.Ready -> if (t.value.persons.isEmpty()) {
            // Успешный, но пустой ответ — отдельный понятный текст,
            // не «не удалось загрузить».
            CenterMessage("В древе пока нет записей")
        } else {
            // Taps on the canvas come back here as the TreePerson that was tapped, which the
            // screen turns into an Edit sheet.
            TreeCanvas(t.value, onTapPerson = onTapPerson)
        }
    }
}
