/*
 * Shows one person of the kin tree in focus with their grouped relatives and sends edits to
 * RelativesTreeViewModel. The view model's tree flow feeds the list, and its busy flow disables
 * every action. Its messages and closed flows are collected for the snackbar and for navigation.
 * Moving focus pushes a new RelativesTreeRoute carrying a longer path, so the back stack itself is
 * the history that the breadcrumbs and the back button pop. Edits open a KinSheet described by a
 * KinSheetRequest, whose submit is routed to add, edit or changeParent by request type, and
 * deletion goes through a confirm dialog first.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.RelativesTreeRoute
import ru.garsario.garsario.feature.events.common.SectionConfirmDialog
import ru.garsario.garsario.feature.families.ui.LoadingBox
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.tree.family.KinLayout
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinRelations
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/** Отношения, которые ещё можно добавить к [p]: занятые отец, мать и супруг(а) не предлагаются. */
internal fun addableRelations(p: KinPerson): List<String> = KinRelations.labels.keys.filter { r ->
    when {
        // The branches are checked in order, so a label found in several sets is judged only by
        // the first set it matches. For a person with fatherId set and motherId null, the father
        // labels drop out while the mother labels stay.
        r in KinRelations.father -> p.fatherId == null
        r in KinRelations.mother -> p.motherId == null
        r in KinRelations.spouse -> p.spouseId == null
        else -> true
    }
}

/**
 * Редактор Родни: человек в фокусе, его родители, супруг(а), братья и сёстры, дети. Нажатие на
 * родственника переводит фокус на него (крошки сверху возвращают назад). Здесь же добавление,
 * правка, смена отца/матери и удаление (после удаления экран закрывается).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RelativesTreeScreen(nav: NavHostController, route: RelativesTreeRoute) {
    // viewModel() resolves against the nearest ViewModelStoreOwner, and the initializer is used
    // only when no instance exists there yet.
    val vm: RelativesTreeViewModel = viewModel(initializer = RelativesTreeViewModelInitializer)
    val treeState by vm.tree.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Both collectors are keyed on vm, so they start once and end with the composition instead of
    // restarting on every recomposition.
    LaunchedEffect(vm) { vm.messages.collect(RelativesTreeSnackbarCollector(snackbar)) }
    LaunchedEffect(vm) { vm.closed.collect(RelativesTreeNavigationCollector(nav)) }
    // Null means no sheet is open, so only one KinSheetRequest can be shown at a time.
    var sheet by remember { mutableStateOf<KinSheetRequest?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(title = { Text("Родные") }, navigationIcon = { BackButton { nav.popBackStack() } })
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        val tree = treeState
        // Until the tree loads, return@Scaffold leaves the content lambda, so the list, the sheet
        // and the delete dialog are not composed.
        if (tree == null) {
            LoadingBox(Modifier.padding(pad))
            return@Scaffold
        }
        // A focusId that is absent from the tree falls back to the ego, so the screen always has
        // someone to show once the tree exists.
        val focus = tree[route.focusId] ?: tree.ego
        // With no path in the route, the trail starts with the focus alone. Tapping relative b
        // from path [a] navigates with [a, b], and the crumbs appear once the path has two
        // entries.
        val path = route.path ?: listOf(focus.id)
        val open = { p: KinPerson -> nav.navigate(RelativesTreeRoute(focusId = p.id, path = path + p.id)) }
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (path.size > 1) {
                item("crumbs") {
                    LazyRow(verticalAlignment = Alignment.CenterVertically) {
                        // Keys join index and id, so a person visited twice in one trail still
                        // gets distinct keys. A crumb callback pops the back stack as many times
                        // as the steps it reports, and each pop undoes one navigate made by open.
                        items(
                            path.size,
                            key = BreadcrumbsItemKey({ i, id -> "$i:$id" }, path),
                            contentType = BreadcrumbsContentType(path),
                            itemContent = { BreadcrumbsItemContent(path, tree, path) { steps -> repeat(steps) { nav.popBackStack() } }.invoke(this, it) },
                        )
                    }
                }
            }
            item("focus") {
                // The focused card is marked as ego when it is the tree's ego, and as an account
                // when it has a matched user id.
                KinCard(focus, 0, 1.0, ego = focus.id == tree.egoId, account = focus.matchedUserId != null, modifier = cardSize())
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // All actions in this row are disabled while the view model reports busy.
                    Button(onClick = { sheet = KinSheetRequest.Edit(focus.id) }, enabled = !busy) { Text("Изменить") }
                    // The Add request carries the relations still free for the focus, computed by
                    // addableRelations at the moment of the tap.
                    OutlinedButton(
                        onClick = { sheet = KinSheetRequest.Add(focus.id, addableRelations(focus), focus.gender) },
                        enabled = !busy,
                    ) {
                        Icon(XionIcons.personAddAlt1, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Добавить")
                    }
                    // The delete button is hidden for the ego, so the ego can never be deleted
                    // from this screen.
                    if (focus.id != tree.egoId) {
                        TextButton(onClick = { confirmDelete = true }, enabled = !busy) {
                            Text("Удалить", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
            // Item keys are the group title, and the title plus the person id, so the same person
            // listed in two groups does not collide.
            relativeGroups(tree, focus).forEach { (title, people) ->
                item(title) { Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary) }
                people.forEach { p ->
                    item(title + p.id) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            KinCard(p, 0, 1.0, ego = p.id == tree.egoId, account = p.matchedUserId != null, modifier = cardSize().clickable { open(p) })
                            // Only parent rows get a Change button, and the father flag is true
                            // when the row's id equals the focus's fatherId.
                            if (p.id == focus.fatherId || p.id == focus.motherId) {
                                TextButton(
                                    onClick = { sheet = KinSheetRequest.ChangeParent(focus.id, father = p.id == focus.fatherId) },
                                    enabled = !busy,
                                ) { Text("Сменить") }
                            }
                        }
                    }
                }
            }
        }

        // The sheet is cleared before the view model call. For Edit the chosen relation is
        // ignored, Add anchors on the request's anchorId, and ChangeParent passes both the
        // relation and the draft.
        sheet?.let { req ->
            KinSheet(
                request = req,
                tree = tree,
                onSearch = vm::search,
                onSubmit = { relation, draft ->
                    sheet = null
                    when (req) {
                        is KinSheetRequest.Add -> vm.add(req.anchorId, relation, draft)
                        is KinSheetRequest.Edit -> vm.edit(req.personId, draft)
                        is KinSheetRequest.ChangeParent -> vm.changeParent(req.childId, req.father, relation, draft)
                    }
                },
                onDismiss = { sheet = null },
            )
        }
        // Confirming resets the flag before calling delete. An empty fio is replaced in the body
        // by the word "Человек".
        if (confirmDelete) {
            SectionConfirmDialog(
                title = "Удалить из дерева?",
                body = "${focus.fio.ifEmpty { "Человек" }} будет удалён из дерева вместе со связями.",
                confirmLabel = "Удалить",
                destructive = true,
                onConfirm = { confirmDelete = false; vm.delete(focus.id) },
                onDismiss = { confirmDelete = false },
            )
        }
    }
}

/** Родственники [focus] по группам; пустые группы опускаются. */
internal fun relativeGroups(tree: KinTree, focus: KinPerson): List<Pair<String, List<KinPerson>>> = listOf(
    "Родители" to listOfNotNull(tree[focus.fatherId], tree[focus.motherId]),
    "Супруг(а)" to listOfNotNull(tree[focus.spouseId]),
    "Братья и сёстры" to tree.siblingsOf(focus.id),
    "Дети" to tree.childrenOf(focus.id),
).filter { it.second.isNotEmpty() }

/**
 * Cards are scaled from the tree layout constants: 1.4 times the width and 1.1 times the height.
 * For example, a CARD_W of 100 would give a width of 140.dp.
 */
private fun cardSize() = Modifier.width((KinLayout.CARD_W * 1.4).dp).height((KinLayout.CARD_H * 1.1).dp)
