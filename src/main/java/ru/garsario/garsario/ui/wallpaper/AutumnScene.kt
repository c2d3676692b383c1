/*
 * Draws an animated autumn wallpaper: a parallax landscape image, tint overlays, drifting leaf
 * sprites, a bird that crosses the sky now and then, and a glass-like rim. AutumnHost loads the
 * images on the IO dispatcher and advances two clocks, scene time and leaf time, on frame
 * callbacks. It hands AutumnLayer a clock lambda, so the layer's graphicsLayer and Canvas blocks
 * read the newest time when they run. Content inside the host registers its on-screen bounds
 * through autumnBubbleAnchor into one shared AutumnAnchors. The host then picks from those
 * rectangles where a bird perches, and drops the bird on a touch, a resize or a pause.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.random.Random
import ru.garsario.garsario.core.log.UiPerformance
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.AutumnWallpaperSettings
import ru.garsario.garsario.ui.LocalGlassBackdrop
import ru.garsario.garsario.ui.platform.resourceImage
import ru.garsario.garsario.ui.recordGlassBackdrop

/**
 * Defaults to null, so autumnBubbleAnchor used outside AutumnHost gives a plain Modifier and
 * registers nothing.
 */
val LocalAutumnAnchors: ProvidableCompositionLocal<AutumnAnchors?> = staticCompositionLocalOf { null }

/**
 * Stores the element's root bounds under id after each layout pass and removes them on dispose, so
 * departed elements never stay eligible perches; two callers with the same id overwrite one entry.
 */
@Composable
fun autumnBubbleAnchor(id: String): Modifier {
    val anchors = LocalAutumnAnchors.current ?: return Modifier
    DisposableEffect(anchors, id) { onDispose { anchors.bubbles.remove(id) } }
    return Modifier.onGloballyPositioned { anchors.bubbles[id] = it.boundsInRoot() }
}

/**
 * A missing or undecodable image becomes null instead of throwing, and mapNotNull drops absent
 * frames, so leaves may hold fewer than 12 images and flights fewer than 3, or none; callers check
 * for empty lists and null before drawing.
 */
fun loadAutumnAssets(): AutumnAssets {
    fun load(path: String): ImageBitmap? = runCatching { resourceImage("autumn/$path.png") }.getOrNull()
    val landscape = load("landscape")
    val leaves = (0..11).mapNotNull { load("leaf-$it") }
    val flights = (0..2).mapNotNull { load("flight-$it") }
    return AutumnAssets(landscape, leaves, flights, load("perched"))
}

@Composable
fun AutumnLayer(palette: AppPalette, modifier: Modifier = Modifier, seconds: Double = 0.0, settings: AutumnWallpaperSettings = AutumnWallpaperSettings(), leafSeconds: Double = seconds * settings.speedMultiplier, clock: (() -> Pair<Double, Double>)? = null, decodedAssets: AutumnAssets? = null) {
    val motion = LocalWallpaperMotion.current
    val density = LocalDensity.current.density
    // AutumnHost always passes decoded assets, so this synchronous load runs only when the layer
    // is used on its own.
    val assets = decodedAssets ?: remember { loadAutumnAssets() }
    val landscape = assets.landscape
    val leaves = assets.leaves
    val flights = assets.flights
    val foliage = remember(settings.leavesPerLayer) { autumnFoliage(settings.leavesPerLayer) }
    // Gives one filter per leaf depth index, so leaf.depth must stay within 0..2; SrcAtop tints
    // only the leaf's opaque pixels, e.g. lighteningAlpha 0.4 gives alphas 0.36, 0.32 and 0.20,
    // and brightness 0 leaves leaves untinted.
    val leafFilters = remember(settings.brightness, palette.isDark) {
        listOf(0.90f, 0.80f, 0.50f).map { alpha ->
            if (settings.brightness == 0) null else ColorFilter.tint(
                (if (palette.isDark) Color.Black else Color.White).copy(alpha = settings.lighteningAlpha * alpha),
                BlendMode.SrcAtop)
        }
    }
    // Layers from bottom to top: landscape, correction colour, darkening scrim, leaves and bird,
    // rim; clearAndSetSemantics keeps the decoration out of accessibility.
    Box(
        modifier
            .background(palette.background)
            .clip(RoundedCornerShape(30.dp))
            .clearAndSetSemantics { },
    ) {
        // The time is read inside graphicsLayer, so a clock tick updates the layer properties
        // without recomposing the Image.
        if (landscape != null) Image(
            painter = BitmapPainterCompat(landscape), contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                val t = clock?.invoke()?.first ?: seconds
                val front = WallpaperMotion.offset(t, if (motion.active) motion.strength else 0)
                // The breathing term adds ±0.005 to the overscan scale with a 40-second period;
                // with motion inactive the strength passed is 0 and the term is dropped.
                scaleX = AutumnRules.overscan(size.width, size.height, density) +
                    if (motion.active) 0.005f * kotlin.math.sin(t * Math.PI / 20).toFloat() else 0f
                scaleY = scaleX
                translationX = front.x * density; translationY = front.y * density
                // Tilt follows the offset: front.y of 12 tilts 0.6 degrees around the X axis.
                rotationX = front.y / 24f * 1.2f; rotationY = -front.x / 24f * 1.2f
                cameraDistance = 24f * density
            }, contentScale = ContentScale.Crop)
        Box(
            Modifier
                .matchParentSize()
                .background(AutumnCorrection.color(settings, palette.isDark)))
        Box(
            Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = if (palette.isDark) 0.28f else 0.12f)))
        Canvas(Modifier.fillMaxSize()) {
            // The first value drives the sky and bird, the second the leaves; without a clock the
            // seconds and leafSeconds arguments are used.
            val (t, lt) = clock?.invoke() ?: (seconds to leafSeconds)
            val depth = AutumnRules.depth(WallpaperMotion.offset(lt, if (motion.active) motion.strength else 0))
            // Each leaf is rotated, scaled on two axes and tilted around its centre; leaf.texture
            // wraps modulo the loaded count, so texture 7 with 5 images uses image 2.
            if (leaves.isNotEmpty()) foliage.forEach { leaf ->
                val side = leaf.length * density
                // The shared depth offset shifts each leaf by its own parallax factor, in pixels.
                val position = leaf.position(lt, size.width, size.height, density) + depth * (density * leaf.parallax)
                val pose = leaf.pose(lt)
                val pivot = position + Offset(side / 2, side / 2)
                withTransform({
                    rotate(pose.rotation, pivot)
                    scale(pose.front, pose.back, pivot)
                    // The factor 57.3 converts the grain tilt from radians to degrees.
                    rotate(pose.grain * 57.3f, pivot)
                }) {
                    drawImage(leaves[leaf.texture % leaves.size], dstOffset = IntOffset(position.x.toInt(), position.y.toInt()), dstSize = IntSize(side.toInt(), side.toInt()), colorFilter = leafFilters[leaf.depth])
                }
            }
            // A bird crosses the sky for 8 seconds of every 75-second cycle
            val cycle = t % 75.0
            // Only runs while motion is active, so a paused scene never shows the bird mid-flight.
            if (motion.active && cycle in 45.0..53.0 && flights.isNotEmpty()) {
                val progress = ((cycle - 45.0) / 8.0).toFloat()
                // Flight frames change five times per scene second.
                val silhouette = flights[(t * 5.0).toInt() % flights.size]
                val side = 24 * density
                // x runs from one side left of the edge to past the right edge, e.g. width 1000
                // px, side 72 px, progress 0.5 gives x = 1144 × 0.5 − 72 = 500; y dips up to 20 dp
                // below 16% of the height at mid-flight.
                drawImage(
                    silhouette,
                    dstOffset = IntOffset(((size.width + side * 2) * progress - side).toInt(), (size.height * 0.16 + kotlin.math.sin(progress * Math.PI) * 20.0 * density).toInt()),
                    dstSize = IntSize(side.toInt(), side.toInt()), alpha = 0.7f)
            }
        }
        Canvas(Modifier.matchParentSize()) {
            // Stroke is 15 dp but at most a fifth of the shorter side; insetting by half the
            // stroke keeps it inside the bounds, and radius 30 dp minus the inset lines the outer
            // edge up with the 30 dp clip, e.g. 30 px stroke at density 2 gives radius 45 px.
            val border = 15.dp.toPx().coerceAtMost(size.minDimension / 5)
            val inset = border / 2
            val brush = Brush.linearGradient(
                listOf(Color.White.copy(alpha = 0.48f), Color.White.copy(alpha = 0.06f), Color.Black.copy(alpha = 0.13f), Color.White.copy(alpha = 0.20f)),
                Offset.Zero, Offset(size.width, size.height))
            val radius = 30.dp.toPx() - inset
            drawRoundRect(brush, Offset(inset, inset), Size(size.width - border, size.height - border), CornerRadius(radius, radius), style = Stroke(border))
        }
    }
}

private fun BitmapPainterCompat(image: ImageBitmap): BitmapPainter = BitmapPainter(image)

/**
 * Runs the clocks and the perching bird, and provides the anchors that content registers into.
 */
@Composable
fun AutumnHost(palette: AppPalette, settings: AutumnWallpaperSettings = AutumnWallpaperSettings(), content: @Composable BoxScope.() -> Unit) {
    val anchors = remember { AutumnAnchors() }
    val motion = LocalWallpaperMotion.current
    val state by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Animation runs only while motion is on with nonzero strength and the lifecycle is RESUMED.
    val animated = motion.active && motion.strength > 0 && state == Lifecycle.State.RESUMED
    val density = LocalDensity.current.density
    var seconds by remember { mutableDoubleStateOf(0.0) }
    var leafSeconds by remember { mutableDoubleStateOf(0.0) }
    // The frame loop reads the newest speed multiplier without being restarted, since its effect
    // is keyed only on animated.
    val leafSpeed by rememberUpdatedState(settings.speedMultiplier)
    // Starts with default AutumnAssets and swaps in the loaded set once IO decoding ends, logging
    // the elapsed time.
    val decoded by produceState(AutumnAssets()) {
        val startedAt = System.nanoTime()
        value = withContext(Dispatchers.IO) { loadAutumnAssets() }
        UiPerformance.stage("autumn-assets-ready", startedAt)
    }
    val autumnStill = decoded.perched
    val autumnFlight = decoded.flights.firstOrNull()
    // Reads both state values at call time, so draw blocks that call it redraw when time advances.
    val autumnClock: () -> Pair<Double, Double> = { seconds to leafSeconds }
    val glassBackdrop = LocalGlassBackdrop.current

    LaunchedEffect(animated) {
        // Stopping drops the bird; the clocks keep their values, so resuming continues from the
        // same scene time.
        if (!animated) { anchors.interrupt(); return@LaunchedEffect }
        var prev = withFrameNanos { it }
        while (true) withFrameNanos { now ->
            // Advance the scene at most once every 32 ms
            if (now - prev < 32_000_000L) return@withFrameNanos
            val animationDelta = (now - prev) / 1e9
            seconds += animationDelta
            leafSeconds += animationDelta * leafSpeed
            prev = now
            anchors.time = seconds
            // Bubbles the bird may land on: valid edges with free air above the right corner
            val eligible = anchors.bubbles.values.filter { bubble ->
                val weather = Rect(
                    bubble.right - 42 * density,
                    bubble.top - 28 * density,
                    bubble.right - 14 * density,
                    bubble.top,
                )
                AutumnRules.candidate(bubble, anchors.viewport, 28 * density) &&
                    anchors.bubbles.values.none { other -> other != bubble && other.overlaps(weather) }
            }
            // A bird whose bubble stopped qualifying is interrupted before tick chooses again.
            anchors.bird.anchor?.let { current -> if (current !in eligible) anchors.interrupt() }
            anchors.bird.tick(seconds, eligible, Random.nextDouble())
        }
    }
    CompositionLocalProvider(LocalAutumnAnchors provides anchors) {
        Box(
            Modifier.fillMaxSize()
                .onGloballyPositioned {
                    val bounds = it.boundsInRoot()
                    // Bubble positions are in root coordinates, and drawing subtracts the host
                    // origin, so any move or resize of the host drops the bird.
                    if (anchors.root != bounds) anchors.interrupt()
                    anchors.root = bounds
                }
                .pointerInput(anchors) {
                    awaitEachGesture {
                        // The Initial pass with requireUnconsumed false sees every touch before
                        // the content does, even consumed ones, and does not consume it.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        anchors.interrupt()
                    }
                },
        ) {
            // The layer gets active set to animated, so its parallax and flying bird stop whenever
            // the host is paused.
            CompositionLocalProvider(LocalWallpaperMotion provides motion.copy(active = animated)) {
                AutumnLayer(
                    palette,
                    Modifier.matchParentSize().recordGlassBackdrop(glassBackdrop),
                    settings = settings,
                    clock = autumnClock,
                    decodedAssets = decoded,
                )
            }
            content()
            Canvas(Modifier.matchParentSize().clearAndSetSemantics { }) {
                val bubble = anchors.bird.anchor
                // The bird draws only while animated and when both the perched and the first
                // flight image loaded.
                if (animated && bubble != null && autumnStill != null && autumnFlight != null) {
                    val side = 28 * density
                    val age = seconds - anchors.bird.changed
                    // Converts root coordinates to host-local, placing the bird one and a half
                    // sides left of the bubble's right edge and one side above its top.
                    val local = Offset(bubble.right - anchors.root.left - side * 1.5f, bubble.top - anchors.root.top - side)
                    val phase = anchors.bird.phase
                    val progress = when (phase) {
                        // Arriving lasts 1.4 s and leaving 0.9 s; an arrival at age 0.7 has
                        // progress 0.5, so the bird is halfway in from the left and 35 dp above
                        // the perch.
                        AutumnBird.Phase.Arriving -> (age / 1.4).coerceIn(0.0, 1.0).toFloat()
                        AutumnBird.Phase.Leaving -> (age / 0.9).coerceIn(0.0, 1.0).toFloat()
                        else -> 1f
                    }
                    val position = when (phase) {
                        AutumnBird.Phase.Arriving -> Offset(-side + (local.x + side) * progress, local.y - 70 * density * (1 - progress))
                        AutumnBird.Phase.Leaving -> local + Offset((size.width - local.x + side) * progress, -100 * density * progress)
                        else -> local
                    }
                    // Even-odd fill leaves the bubble areas out, so the bird stays behind the bubbles
                    val glassHoles = Path().apply {
                        fillType = PathFillType.EvenOdd
                        addRect(Rect(Offset.Zero, size))
                        anchors.bubbles.values.forEach { addRect(it.translate(-anchors.root.left, -anchors.root.top)) }
                    }
                    clipPath(glassHoles) {
                        // None draws nothing; Perched uses the still image and any other phase the
                        // first flight frame.
                        if (phase != AutumnBird.Phase.None) drawImage(
                            if (phase == AutumnBird.Phase.Perched) autumnStill else autumnFlight,
                            dstOffset = IntOffset(position.x.toInt(), position.y.toInt()), dstSize = IntSize(side.toInt(), side.toInt()))
                    }
                }
            }
        }
    }
}
