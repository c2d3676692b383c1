/*
 * Builds the desktop window's root composition. It collects palette, text scale, auth status,
 * network status, user id and the floating-call setting from the root view model, then wraps
 * everything in the theme and a set of overridden composition locals. Auth status chooses between
 * a spinner, the auth flow and the main shell. When authenticated, the shell's content is recorded
 * into a graphics layer that the provided frame-capture function can reuse. Two remembered flags,
 * petal expansion and capture hiding, are shared by the floating call control, the content blur
 * and the capture routine.
 */
package ru.garsario.garsario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import ru.garsario.garsario.app.shell.DesktopShell
import ru.garsario.garsario.core.net.NetStatus
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.core.update.UpdatePromptHost
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.ui.AuthFlow
import ru.garsario.garsario.feature.calls.screen.CallNoticesHost
import ru.garsario.garsario.feature.calls.screen.FloatingCallReturn
import ru.garsario.garsario.feature.calls.screen.ReturnToCallBar
import ru.garsario.garsario.feature.channels.ChannelLinkInbox
import ru.garsario.garsario.feature.chats.ui.chat.YouTubeExpanded
import ru.garsario.garsario.feature.safety.ui.TermsGateHost
import ru.garsario.garsario.ui.net.LocalNetStatus
import ru.garsario.garsario.ui.net.OfflineBanner
import ru.garsario.garsario.ui.net.rememberDebouncedNetStatus

/**
 * Desktop-корень приложения.
 *
 * Оборачивает содержимое в [XionTheme], подменяет общие CompositionLocal-ы
 * (захват кадра, [LocalUriHandler], [LocalDensity] с учётом масштаба текста,
 * [LocalNetStatus]) и показывает экран по статусу авторизации.
 */
@Composable
fun DesktopRoot(vm: RootViewModel = viewModel { RootViewModelFactory(this) as RootViewModel }) {
    // Read outside the CompositionLocalProvider below, because inside it this local would resolve
    // to the routing handler itself.
    val ordinaryUriHandler = LocalUriHandler.current
    val palette by vm.palette.collectAsStateWithLifecycle()
    val textScale by vm.textScale.collectAsStateWithLifecycle()
    val status by vm.authStatus.collectAsStateWithLifecycle()
    // После входа обрабатываем ожидающие ссылки на каналы.
    LaunchedEffect(status) {
        if (status == AuthStatus.Authenticated) {
            ChannelLinkInbox.pending.collect(RouteCollector())
        }
    }
    val netStatus by vm.netStatus.collectAsStateWithLifecycle()
    val userId by vm.userId.collectAsStateWithLifecycle()
    val floatingCallReturn by vm.settings.floatingCallReturn.collectAsStateWithLifecycle()

    // Раскрыты ли лепестки плавающего возврата в звонок и скрыт ли он на время захвата кадра.
    val petalsExpanded = remember { mutableStateOf(false) }
    val captureHidden = remember { mutableStateOf(false) }
    val captureLayer = rememberGraphicsLayer()
    val pipeline = remember { AppCapturePipeline() }
    // The capture runs in a view model's scope, which has no frame clock: it waits for this window's frames.
    val frameContext = rememberCoroutineScope().coroutineContext.minusKey(Job)

    XionTheme(palette) {
        WindowCaptionFollowsTheme()

        val density = LocalDensity.current
        val shownNet = rememberDebouncedNetStatus(netStatus)

        CompositionLocalProvider(
            LocalAppFrameCapture provides remember(vm, pipeline, captureLayer) {
                // The frame context has no Job, so withContext keeps the caller's Job. The capture
                // gets this composition's dispatcher and frame clock, but cancelling the caller
                // still cancels it.
                suspend { withContext(frameContext) { captureAppFrame(vm, pipeline, captureHidden, petalsExpanded, captureLayer) } }
            },
            // Обёртка над UriHandler-ом, взятым до темы.
            LocalUriHandler provides remember(ordinaryUriHandler) { RoutingUriHandler(ordinaryUriHandler) },
            LocalDensity provides Density(density.density, textScale.toFloat()),
            LocalNetStatus provides shownNet,
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Box(Modifier.fillMaxSize()) {
                    when (status) {
                        AuthStatus.Unknown -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                        AuthStatus.Unauthenticated -> AuthFlow()
                        AuthStatus.Authenticated -> {
                            val contentModifier = Modifier
                                .fillMaxSize()
                                .then(
                                    if (petalsExpanded.value && !captureHidden.value) {
                                        Modifier.blur(4.dp)
                                    } else {
                                        Modifier
                                    },
                                )
                                .background(MaterialTheme.colorScheme.background)
                            Column(
                                // Содержимое пишется в слой захвата и затем рисуется из него.
                                modifier = contentModifier.drawWithContent {
                                    captureLayer.record { this@drawWithContent.drawContent() }
                                    // Recording into the layer does not paint anything. Without
                                    // this draw call the content would disappear from the screen.
                                    drawLayer(captureLayer)
                                },
                            ) {
                                // Exactly one call-return UI appears: this bar inside the column
                                // when the floating setting is off, and the floating control above
                                // the column when it is on.
                                if (!floatingCallReturn) ReturnToCallBar(vm.calls)
                                Box(Modifier.weight(1f)) { DesktopShell() }
                            }
                            if (floatingCallReturn) {
                                // The control receives the current capture-hidden flag and reports
                                // petal expansion through the lambda. That value feeds the blur
                                // condition above and the capture routine.
                                FloatingCallReturn(calls = vm.calls, captureHidden = captureHidden.value) {
                                    petalsExpanded.value = it
                                }
                            }
                            UpdatePromptHost()
                        }
                    }
                    // Гейт условий поверх приложения.
                    if (status == AuthStatus.Authenticated) {
                        // The call state is collected inside let, so it is subscribed only while a
                        // user id is known. The gate renders only when the user is authenticated
                        // and userId is non-null.
                        userId?.let { TermsGateHost(userId = it, callActive = vm.calls.state.collectAsStateWithLifecycle().value.active) }
                    }
                    if (status == AuthStatus.Authenticated) CallNoticesHost()
                    // Оффлайн-баннер; без сети до входа скрывается.
                    OfflineBanner(netStatus, hidden = status != AuthStatus.Authenticated && netStatus == NetStatus.NoInternet, modifier = Modifier.align(Alignment.TopCenter))
                    if (status == AuthStatus.Authenticated) {
                        // Declared last in the Box, so it draws above the shell, the terms gate,
                        // call notices and the offline banner.
                        YouTubeExpanded()
                    }
                }
            }
        }
    }
}
