/*
 * Draws the family's kin graph over the family background and lets the user pan, fling, zoom and
 * tap it. LivingTreeView collects the tree, the current user and the family prefs from
 * LivingTreeViewModel. It stacks TreeBackground, KinGraph and the top buttons, and keeps the
 * tapped person's id as saveable state that opens a bottom sheet. KinGraph computes one KinLayout
 * per tree, keeps the view transform in a TreeViewState and sends every drag, fling and wheel step
 * through TreeViewportMath. KinEdges and the cards are laid out in layout dp inside one layer that
 * the transform scales and shifts.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.FamilySettingsRoute
import ru.garsario.garsario.app.nav.LocalNavController
import ru.garsario.garsario.app.nav.RelativesTreeRoute
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.families.ui.LoadingBox
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.KinLayout
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinRect
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.family.TreeViewportMath
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.platform.resourcePainter

/**
 * Живое дерево семьи — граф родни поверх фона семьи. Граф листается перетаскиванием (с инерцией)
 * и масштабируется колесом; нажатие на человека открывает шторку с «Написать» (если он связан с
 * аккаунтом) и переходом в редактор родни. Сверху — редактор родни и настройки семьи.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LivingTreeView(familyId: String, familyName: String) {
    // The viewModel factory builds the view model through LivingTreeViewModelInitializer and casts
    // the result, so the same instance is returned on every recomposition for this
    // ViewModelStoreOwner.
    val vm: LivingTreeViewModel = viewModel { LivingTreeViewModelInitializer(this) as LivingTreeViewModel }
    val nav = LocalNavController.current
    val tree by vm.tree.collectAsStateWithLifecycle()
    val user by vm.user.collectAsStateWithLifecycle()
    // The prefs flow is remembered per view model and family id, so recomposition does not create
    // a new flow and restart its collection.
    val prefsFlow = remember(vm, familyId) { vm.prefs(familyId) }
    // prefsNow supplies the initial value, so the background is drawn from the current prefs
    // before the flow's first emission.
    val prefs by prefsFlow.collectAsStateWithLifecycle(vm.prefsNow(familyId))
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Only the id is kept, and it survives saved-state restoration; the person is looked up again
    // in the current tree below.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize()) {
        // Children of the Box are drawn in order: the background, then the graph, then the buttons
        // and the snackbar on top.
        TreeBackground(prefs)
        val t = tree
        // Until the tree arrives a LoadingBox is shown; a tap only records the person's id, and
        // that opens the sheet.
        if (t == null) LoadingBox() else KinGraph(t, onTap = { selectedId = it.id })
        Row(
            Modifier.align(Alignment.TopEnd).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Opens the relatives editor with no focus or path arguments.
            Button(onClick = { nav.navigate(RelativesTreeRoute()) }) {
                Icon(XionIcons.accountTree, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Родные")
            }
            // The settings screen receives both the family id and its display name.
            OutlinedButton(onClick = { nav.navigate(FamilySettingsRoute(familyId, familyName)) }) {
                Icon(XionIcons.settingsOutlined, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Настройки")
            }
        }
        // openDirectChat is given this host state, so anything it shows appears at the bottom of
        // the tree.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // Null when nothing is selected, when the tree is not loaded yet, or when the saved id is no
    // longer in the tree; in each of these cases no sheet is shown.
    val person = selectedId?.let { tree?.get(it) }
    if (person != null) {
        // С собой не переписываются; написать можно только человеку, связанному с аккаунтом.
        val chatWith = person.matchedUserId?.takeIf { it != user?.id }
        // Dismissing the sheet clears the selection, which removes the sheet from composition.
        ModalBottomSheet(onDismissRequest = { selectedId = null }) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    KinAvatar(person.gender, person.avatarUrl, 56.dp, userId = person.matchedUserId)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        // An empty full name is shown as a dash.
                        Text(person.fio.ifEmpty { "—" }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        person.birthYear?.let {
                            // The years line appears only when a birth year is known; only the
                            // birth year is passed, and the second argument is null.
                            Text(RuFormats.treeLifeYears(it, null), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                if (chatWith != null) {
                    // The selection is cleared first so the sheet closes. The chat is opened in
                    // the scope remembered by LivingTreeView, which stays in composition after the
                    // sheet leaves it.
                    Button(
                        onClick = {
                            selectedId = null
                            scope.launch { openDirectChat(vm, chatWith, nav, person, snackbar) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(XionIcons.chat, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Написать")
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // Opens the editor focused on this person, with a path made of this person's id
                // alone.
                OutlinedButton(
                    onClick = {
                        selectedId = null
                        nav.navigate(RelativesTreeRoute(focusId = person.id, path = listOf(person.id)))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Открыть в редакторе родни") }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** Фон дерева: картинка семьи или листва по умолчанию, поверх — белая подложка [FamilyPrefs.bgLighten]. */
@Composable
private fun TreeBackground(prefs: FamilyPrefs) {
    // The bundled foliage painter is used as the placeholder while loading, as the error image,
    // and as the whole background when there is no URL.
    val fallback = resourcePainter("drawable/tree_foliage.jpg")
    // When mediaUrl gives null, the network image is skipped and the foliage image is drawn
    // directly.
    val model = AppConfig.mediaUrl(prefs.bgUrl)
    Box(Modifier.fillMaxSize()) {
        if (model != null) {
            AsyncImage(
                model = model,
                contentDescription = null,
                placeholder = fallback,
                error = fallback,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Image(fallback, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Clamped to 0..1 before use as alpha. For example 0.6 draws white at 60% opacity over the
        // image, 1.5 becomes 1.0 (solid white), and 0 or below draws no overlay.
        val lighten = prefs.bgLighten.coerceIn(0.0, 1.0).toFloat()
        if (lighten > 0f) Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = lighten)))
    }
}

/**
 * Граф родни. Мировые единицы раскладки — dp; преобразование вида хранит [TreeViewState] в
 * пикселях экрана. Вид центрируется на «я», пока пользователь сам его не сдвинул.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun KinGraph(tree: KinTree, onTap: (KinPerson) -> Unit, modifier: Modifier = Modifier) {
    // The layout is recomputed only when a different tree instance arrives.
    val layout = remember(tree) { KinLayout.compute(tree) }
    // Layout sizes are in dp, and multiplying by density gives screen pixels. For example, a 1000
    // dp wide canvas at density 2 gives a content width of 2000 px.
    val px = LocalDensity.current.density.toDouble()
    // TreeViewState is saved through its Saver, so the pan, the zoom and the centred flag survive
    // restoration.
    val viewState = rememberSaveable(saver = TreeViewState.Saver) { TreeViewState() }
    // Stays IntSize.Zero until onSizeChanged reports the first measured size.
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Rebuilt on every recomposition from the current layout and viewport, so its bounds always
    // match the latest sizes.
    val math = TreeViewportMath(
        contentWidth = layout.canvasWidth * px,
        contentHeight = layout.canvasHeight * px,
        margin = TreeViewportMath.BOUNDARY_MARGIN,
        viewWidth = viewport.width.toDouble(),
        viewHeight = viewport.height.toDouble(),
    )
    // pointerInput(Unit), the running LaunchedEffect and the fling read the latest math through
    // this state. Without it they would keep the math from their first composition, when the
    // viewport was still zero.
    val currentMath = rememberUpdatedState(math)
    val scope = rememberCoroutineScope()
    // The running fling is kept so the next drag can cancel it.
    var fling by remember { mutableStateOf<Job?>(null) }

    // The view follows "me" through every viewport size and every new layout of the tree (the first
    // ones are not the last) until the user pans or zooms it.
    LaunchedEffect(viewport, layout) {
        // Centring stops once centered is set by a drag or a wheel step. A zero viewport is
        // skipped because it has no size to centre in.
        if (!viewState.centered && viewport != IntSize.Zero) {
            val m = currentMath.value
            // The ego's centre is converted from dp to pixels before centring. For example, (300
            // dp, 200 dp) at density 2 becomes (600, 400) px; clamp then limits the result to the
            // math's bounds.
            viewState.set(m.clamp(m.centeredOn(layout.egoCenter.x * px, layout.egoCenter.y * px)))
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { viewport = it }
            .pointerInput(Unit) {
                // One tracker serves every drag in this pointer block and is reset at each drag
                // start.
                val tracker = VelocityTracker()
                // A drag start cancels any fling still gliding and marks the view as moved by the
                // user. A drag end turns the tracked velocity into a new fling that reads the
                // current math.
                detectDragGestures(
                    onDragStart = { tracker.resetTracking(); fling?.cancel(); viewState.centered = true },
                    onDragEnd = {
                        val v = tracker.calculateVelocity()
                        fling = scope.launch { animateFling(v, viewState, currentMath) }
                    },
                ) { change, amount ->
                    change.consume()
                    // Each position is recorded with its uptime, and the fling velocity is
                    // computed from these samples.
                    tracker.addPosition(change.uptimeMillis, change.position)
                    // The drag delta is in screen pixels and goes to pan with the current
                    // transform, which returns the next transform to store.
                    viewState.set(currentMath.value.pan(viewState.transform, amount.x.toDouble(), amount.y.toDouble()))
                }
            }
            .onPointerEvent(PointerEventType.Scroll) { e ->
                viewState.centered = true
                // Only the first pointer change of a scroll event is read.
                val change = e.changes.first()
                // Колесо от себя — крупнее, к себе — мельче; точка под курсором остаётся на месте.
                val factor = if (change.scrollDelta.y < 0) ZOOM_STEP else 1 / ZOOM_STEP
                // The zoom is anchored at the pointer position in screen pixels.
                viewState.set(
                    currentMath.value.zoom(viewState.transform, factor, change.position.x.toDouble(), change.position.y.toDouble()),
                )
            },
    ) {
        // The detail level and the card boxes follow displayScale. Boxes are remembered per
        // layout, detail and scale, so every zoom step that changes the scale recomputes them.
        val scale = viewState.displayScale
        val detail = KinLayout.detailForScale(scale)
        val boxes = remember(layout, detail, scale) { layout.boxes(detail, scale) }
        // The inner box is sized to the whole canvas in dp and left unbounded, so the viewport
        // does not shrink it. The graphicsLayer then applies the transform when drawing, so
        // panning does not lay out the cards again.
        Box(
            Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(layout.canvasWidth.dp, layout.canvasHeight.dp)
                .graphicsLayer {
                    val t = viewState.transform
                    // With the origin at the top left, a layer point p lands on screen at p ×
                    // scale + (tx, ty), in pixels.
                    transformOrigin = TransformOrigin(0f, 0f)
                    scaleX = t.scale.toFloat()
                    scaleY = t.scale.toFloat()
                    translationX = t.tx.toFloat()
                    translationY = t.ty.toFloat()
                },
        ) {
            // Edges are drawn first, under the cards, from the same boxes, so their ends meet the
            // card edges.
            KinEdges(layout, boxes, scale, Modifier.fillMaxSize())
            for ((id, r) in boxes) {
                // Boxes whose id is not in the tree are skipped.
                val p = tree[id] ?: continue
                KinCard(
                    node = p,
                    detail = detail,
                    scale = scale,
                    ego = id == tree.egoId,
                    account = p.matchedUserId != null,
                    modifier = Modifier
                        .offset(r.left.dp, r.top.dp)
                        .size(r.width.dp, r.height.dp)
                        .clickable(onClickLabel = "Подробнее") { onTap(p) },
                )
            }
        }
    }
}

/**
 * Multiplier for one wheel notch: a notch away from the user scales the view by 1.1, a notch
 * towards the user divides it by 1.1.
 */
private const val ZOOM_STEP = 1.1

/** Ветви: от пары (или одного из родителей) ломаной к ребёнку; супруги соединены чертой. */
@Composable
private fun KinEdges(layout: KinLayout, boxes: Map<String, KinRect>, scale: Double, modifier: Modifier) {
    Canvas(modifier) {
        // The stroke width is taken from the scale, halved, and converted from dp to pixels.
        val stroke = Stroke(width = (KinLayout.nonScalingWidth(scale) / 2).dp.toPx())
        val color = KinColors.Branch.copy(alpha = 0.6f)
        // Converts layout dp coordinates to canvas pixels.
        fun pt(x: Double, y: Double) = Offset(x.dp.toPx(), y.dp.toPx())
        // Only couple units draw a line, from the first member's right edge to the second member's
        // left edge at their centre heights; the line is skipped if either member has no box.
        for (u in layout.units) {
            if (!u.isCouple) continue
            val a = boxes[u.members[0]] ?: continue
            val b = boxes[u.members[1]] ?: continue
            drawLine(color, pt(a.right, a.centerY), pt(b.left, b.centerY), stroke.width)
        }
        // An edge is skipped when the child has no box or the parent unit is unknown.
        for (e in layout.edges) {
            val child = boxes[e.childId] ?: continue
            val unit = layout.unitById[e.parentUnitId] ?: continue
            // The line starts at the bottom centre of the via person when that person has a box.
            // Otherwise it starts at the mean centreX of the boxed parents, at their lowest
            // bottom. For example, parents centred at x 100 and 200 with bottoms 80 and 90 give a
            // start of (150, 90).
            val from = e.via?.let { boxes[it] }?.let { pt(it.centerX, it.bottom) } ?: run {
                val members = unit.members.mapNotNull { boxes[it] }
                // With no parent boxed, the run gives null and the edge is skipped.
                if (members.isEmpty()) return@run null
                pt(members.sumOf { it.centerX } / members.size, members.maxOf { it.bottom })
            } ?: continue
            val to = pt(child.centerX, child.top)
            // The elbow turns halfway down. From (150, 90) to a child top at (300, 190), the line
            // goes down to y 140, across to x 300, then down to 190.
            val midY = (from.y + to.y) / 2
            val path = Path().apply {
                moveTo(from.x, from.y)
                lineTo(from.x, midY)
                lineTo(to.x, midY)
                lineTo(to.x, to.y)
            }
            drawPath(path, color, style = stroke)
        }
    }
}
