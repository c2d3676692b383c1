/*
 * Starts the app's long-lived services and links their state flows the first time start is called.
 * The start method loads settings, registers a chat cache invalidation callback, starts the inbox,
 * realtime, badge, update, notification and media services, and launches coroutines on the
 * application scope. Those coroutines watch the auth state, window foreground visibility, call
 * state, incoming call cancellations and connectivity, and react to each change by starting or
 * stopping work on the injected services. Several of those flows are handled by collector objects
 * built with this instance.
 */
package ru.garsario.garsario.app

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

import ru.garsario.garsario.core.api.TokenStore
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.WebRtcBackend
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.net.ConnectivityStatus
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.push.DesktopNotifications
import ru.garsario.garsario.core.push.NotificationOwnership
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.runtime.RuntimeDiagnostics
import ru.garsario.garsario.core.sound.ChatSounds
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.update.ClientVersionReporter
import ru.garsario.garsario.core.update.UpdateService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls
import ru.garsario.garsario.feature.chats.data.ChatHeaderCache
import ru.garsario.garsario.feature.chats.data.ChatInbox
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ReadStateCache
import ru.garsario.garsario.feature.chats.ui.chat.YouTubeCardsService
import ru.garsario.garsario.feature.chats.ui.media.autodownload.MediaAutoDownloader
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer
import ru.garsario.garsario.feature.chats.ui.media.voice.WindowsVoiceSession
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.realtime.RealtimeCoordinator
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.shell.ShellBadges
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.media.StoryMediaService

/**
 * Application-scope side effects that must run once, independent of any screen.
 */
@Singleton
internal class AppStartup @Inject constructor(
    private val themes: ThemeController,
    private val settings: AppSettingsRepository,
    internal val auth: AuthRepository,
    private val realtime: RealtimeCoordinator,
    private val inbox: ChatInbox,
    private val chatList: ChatListRepository,
    private val headers: ChatHeaderCache,
    private val reads: ReadStateCache,
    internal val connectivity: ConnectivityStatus,
    internal val visibility: AppVisibility,
    internal val tokens: TokenStore,
    internal val youtubeCards: YouTubeCardsService,
    internal val storyMedia: StoryMediaService,
    internal val stories: StatusesRepository,
    internal val localSettings: LocalSettings,
    private val sounds: ChatSounds,
    private val badges: ShellBadges,
    private val updates: UpdateService,
    private val versionReports: ClientVersionReporter,
    private val notifications: DesktopNotifications,
    private val rtc: WebRtcBackend,
    internal val incomingCalls: IncomingCalls,
    internal val calls: CallEngine,
    internal val contactNames: ContactNames,
    internal val voice: VoicePlayer,
    private val voiceSession: WindowsVoiceSession,
    private val runtime: RuntimeDiagnostics,
    internal val runtimeUploads: ResumableUploader,
    internal val notificationOwnership: NotificationOwnership,
    private val autoMedia: MediaAutoDownloader,
    @ApplicationScope private val scope: CoroutineScope,
) {
    /**
     * Guards start so that later calls return at once; it is set before any service starts, so a
     * call that throws partway still leaves it true and a retry does nothing.
     */
    private var started = false

    /**
     * Each scope.launch returns without waiting, so the services started directly after a launch
     * may run before that coroutine collects its first value.
     */
    fun start() {
        if (started) return
        started = true
        settings.load()
        storyMedia.startMaintenance()
        // An invalidated chat drops its cached header and read state.
        chatList.installCacheInvalidation { chat ->
            headers.clearCompleted(chat)
            reads.clearCompleted(chat)
        }
        inbox.start()
        realtime.start()
        scope.launch {
            // Signing out stops playback and releases the account's cards and story media.
            AuthStatusMapFlow(auth.state).collect(AuthStatusEndCollector(this@AppStartup))
        }
        scope.launch {
            // Each switch to the foreground reruns the safety mode bootstrap, and background
            // values do nothing; collectLatest cancels a run still suspended when the next
            // visibility value arrives.
            visibility.foreground.collectLatest { foreground -> if (foreground) localSettings.bootstrapSafetyMode() }
        }
        scope.launch {
            // Connectivity checks and story badges run for the session only while the window is
            // in the foreground.
            visibility.foreground.collectLatest(ForegroundSessionWatch(this@AppStartup))
        }
        badges.start()
        updates.start()
        versionReports.start()
        runtime.start()
        scope.launch {
            // distinctUntilChanged passes a user id to the notification owner collector only when
            // it differs from the last one, so repeated auth emissions for the same account do
            // nothing.
            OwnershipUserIdFlow(auth.state).distinctUntilChanged().collect(NotificationOwnerCollector(this@AppStartup))
        }
        scope.launch {
            // A new account id cancels the block still running for the previous one; pending
            // uploads resume only when the id is not null, so after sign-out only the account
            // change handler runs.
            UploadsUserIdFlow(auth.state).distinctUntilChanged().collectLatest { userId ->
                UploadsAccountChanged(this@AppStartup)(userId)
                if (userId != null) runtimeUploads.resumePending()
            }
        }
        notifications.start()
        autoMedia.start()
        voiceSession.start()
        scope.launch {
            // The voice pause collector sees the active flag only when it flips, not on every call
            // state emission.
            ActiveFlagFlow(calls.state).distinctUntilChanged().collect(VoicePauseCollector(this@AppStartup))
        }
        scope.launch {
            // Each account change, including the first value at start, clears the voice player's
            // account.
            SignedInUserIdFlow(auth.state).distinctUntilChanged().collect(ClearAccountCollector(this@AppStartup))
        }
        scope.launch {
            // collectLatest cancels a contact name refresh still running for a previous account
            // when the signed-in user changes.
            SignedInUserIdFlow(auth.state).distinctUntilChanged().collectLatest { userId -> refreshContactNames(userId) }
        }
        rtc.warmUp()
        // Launched so that the delayed start does not hold up the rest of start.
        scope.launch { startJavaFxAfterDelay() }
        incomingCalls.start()
        scope.launch {
            // Each session reported as cancelled stops waiting in the call engine.
            incomingCalls.cancelledSessions.collect(CancelledSessionCollector(this@AppStartup))
        }
        // These three run in this order inside one coroutine, so sound warm-up begins only after
        // auth bootstrap returns.
        scope.launch {
            themes.restoreSaved()
            auth.bootstrap()
            sounds.warmUp()
        }
        scope.launch {
            // Stories refresh only when the device is online and a token is stored, and offline
            // values do nothing; a later connectivity value cancels a refresh still running.
            connectivity.online.collectLatest { online ->
                if (online && tokens.hasToken()) stories.refresh()
            }
        }
    }

    private companion object {
        /** Delay before video warm-up, in milliseconds. */
        const val VIDEO_WARMUP_DELAY_MS: Long = 4000
    }
}
