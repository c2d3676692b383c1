package ru.garsario.garsario

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.application

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade

import com.sun.jna.WString
import com.sun.jna.platform.win32.Shell32

import okio.Path.Companion.toOkioPath

import ru.garsario.garsario.app.MainWindow
import ru.garsario.garsario.app.SingleInstance
import ru.garsario.garsario.app.XionWindowErrors
import ru.garsario.garsario.app.di.DaggerAppGraph
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.shell.ShareInbox
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.log.UiPerformance
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.push.ToastActivation
import ru.garsario.garsario.feature.calls.incoming.IncomingCallWindow
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls
import ru.garsario.garsario.feature.calls.screen.CallMiniWindow
import ru.garsario.garsario.feature.channels.ChannelLinkInbox

/** Сигнал «показать окно»: его поднимает повторный запуск приложения. */
val showWindowRequests = mutableStateOf(0)

fun main(args: Array<String>) {

    UiPerformance.boot() // еще до первого кадра Compose

    Log.init(AppDirs.logsDir)
    Log.i("Xion", "HEON для Windows ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}), Java ${System.getProperty("java.version")}")
    // Set after Log.init so the handler can write to the log. It only logs.
    Thread.setDefaultUncaughtExceptionHandler { t, e -> Log.e("Xion", "необработанная ошибка в ${t.name}", e) }

    // AUMID ставится только установленной сборкой (XION.exe) и до первого окна.
    val runningExe = ProcessHandle.current().info().command().orElse("")
    // The check ignores case. If the command path is unknown, it is empty and no AUMID is set. A
    // failure inside runCatching is dropped.
    if (runningExe.endsWith("XION.exe", ignoreCase = true)) {
        runCatching {
            Shell32.INSTANCE
                .SetCurrentProcessExplicitAppUserModelID(WString("ru.garsario.xion"))
        }
    }

    // То, чем поделились через аргументы запуска.
    val sharedPath = ShareInbox.fromArgs(args)

    // Ссылки каналов и активации из уведомлений, пришедшие в аргументах.
    val startUrls = args.filter {
        // Arguments matching neither check are dropped here. Shared files come only from
        // sharedPath.
        ChannelLinkInbox.route(it) != null ||
            ToastActivation.valid(it)
    }

    // Единственный экземпляр: если приложение уже запущено, ссылки и файлы
    // передаются ему, а этот запуск завершается.
    val primary = SingleInstance.acquire(
        onShowRequest = { showWindowRequests.value = showWindowRequests.value + 1 },
        onFiles = { ShareInbox.offer(it) },
        forward = sharedPath,
        onLink = ::acceptLink,
        links = startUrls,
    )
    // A secondary launch returns before the graph exists, so it never starts services or opens a
    // window.
    if (!primary) return // уже работает: ссылка и файл отданы окну

    // Первый запуск принимает свои ссылки и файлы сам.
    for (url in startUrls) acceptLink(url)
    ShareInbox.offer(sharedPath)

    // Граф зависимостей на всё приложение.
    val graph = DaggerAppGraph.create()
    // Assigned before background services start and before any window is composed.
    Xion.graph = graph
    UiPerformance.stage("di-ready")

    // Coil грузит картинки через OkHttp-клиент графа (mediaHttp) и хранит
    // их в дисковом кэше image_cache.
    SingletonImageLoader.setSafe { context ->
        ImageLoader.Builder(context)
            .components {
                add(
                    OkHttpNetworkFetcherFactory(callFactory = { graph.mediaHttp() }),
                    Uri::class,
                )
            }
            .diskCache {
                // 250 × 1024 × 1024 = 262,144,000 bytes.
                DiskCache.Builder()
                    .directory(AppDirs.cacheDir.resolve("image_cache").toOkioPath())
                    .maxSizeBytes(250L * 1024 * 1024) // ~250 МБ
                    .build()
            }
            .crossfade(true)
            .build()
    }

    // Фоновые службы стартуют здесь, а не из UI.
    graph.startup().start()

    // Ключ `--minimized`: окно не показывается, если не передано ничего из «Поделиться».
    val startHidden = "--minimized" in args && sharedPath.isEmpty()
    // Окно входящего звонка живёт отдельно от главного окна.
    val incomingCalls = graph.incomingCalls()

    // Closing the application ends the JVM, including background service threads.
    application(exitProcessOnExit = true) {
        // Одна общая фабрика обработчиков ошибок для всех окон.
        CompositionLocalProvider(
            LocalWindowExceptionHandlerFactory provides
                XionWindowErrors,
        ) {
            MainWindow(
                startHidden = startHidden,
                requestExit = ::exitApplication,
            )
            // Composed alongside MainWindow, so it does not depend on whether that window is
            // hidden.
            IncomingCallWindow(incomingCalls)
            // The always-on-top call window while a call is active and its screen is closed.
            CallMiniWindow(graph.callEngine())
        }
    }
}

/**
 * Принимает ссылку из аргументов: ссылка уведомления уходит в [ToastActivation],
 * остальные — в [ChannelLinkInbox].
 */
private fun acceptLink(url: String) {
    // Toast activation is checked first, so a link that also matches a channel route goes to
    // ToastActivation.
    if (ToastActivation.valid(url)) {
        ToastActivation.offer(url)
    } else {
        ChannelLinkInbox.offer(url)
    }
}
