/*
 * This is the root Dagger component for the whole application: one @Singleton graph built from
 * AllModules plus the view-model, assisted-factory and saved-state modules. Code outside Dagger
 * reaches services through its provision methods and through what it inherits from
 * ChatMediaEntryPoint. XionWindowErrors, for example, asks it for runtimeDiagnostics() while
 * handling a window crash.
 */
package ru.garsario.garsario.app.di

import androidx.lifecycle.ViewModel
import dagger.Component
import javax.inject.Named
import javax.inject.Provider
import javax.inject.Singleton
import okhttp3.OkHttpClient
import ru.garsario.garsario.app.AppStartup
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.badge.AppBadge
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.platform.DesktopPrefs
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.push.DesktopNotifications
import ru.garsario.garsario.core.push.NotificationOwnership
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.runtime.RuntimeDiagnostics
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls
import ru.garsario.garsario.feature.chats.ui.chat.YouTubeCardsService
import ru.garsario.garsario.feature.chats.ui.media.autodownload.MediaAutoDownloader
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.feature.events.data.EventBadges
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.statuses.media.StoryMediaService

// Корневой граф Dagger приложения.
@Singleton
@Component(modules = [
    AllModules::class, ViewModelsModule::class, AssistedFactoriesModule::class,
    SavedStateModule::class,
])
internal interface AppGraph : ChatMediaEntryPoint {

    fun startup(): AppStartup

    fun autoMedia(): MediaAutoDownloader

    fun runtimeDiagnostics(): RuntimeDiagnostics

    fun diagnosticBuffer(): DiagnosticBuffer

    fun auth(): AuthRepository

    fun notificationOwnership(): NotificationOwnership

    /**
     * The qualifier picks which of the named OkHttpClient bindings is returned. Without it, this
     * method and the next would request the same unqualified key.
     */
    @Named("bare")
    fun bareHttp(): OkHttpClient

    @Named("public_media")
    fun mediaHttp(): OkHttpClient

    fun appBadge(): AppBadge

    fun visibility(): AppVisibility

    fun youtubeCards(): YouTubeCardsService

    fun storyMedia(): StoryMediaService

    fun navRequests(): NavRequests

    fun desktopNotifications(): DesktopNotifications

    fun desktopPrefs(): DesktopPrefs

    fun callEngine(): CallEngine

    fun themes(): ThemeController

    fun settings(): AppSettingsRepository

    fun localSettings(): LocalSettings

    fun incomingCalls(): IncomingCalls

    fun eventBadges(): EventBadges

    /**
     * These are view-model providers keyed by class. Each get() asks the graph afresh, so
     * instances are created on demand and not when the graph is built.
     */
    fun viewModels(): Map<Class<*>, Provider<ViewModel>>
    /**
     * Dagger lets the Map<Class<*>, Any> declared in AssistedFactoriesModule be requested with
     * Provider values, keyed by the class of each factory.
     */
    fun assistedFactories(): Map<Class<*>, Provider<Any>>
}
