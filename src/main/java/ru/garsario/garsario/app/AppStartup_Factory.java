/*
 * Builds AppStartup objects for Dagger from thirty-one Provider handles, one for each constructor
 * argument. These cover themes, auth, realtime, chats, stories, sounds, updates, notifications,
 * calls, voice, uploads, media downloads and a CoroutineScope. Callers get the factory from
 * create, which only stores the providers. Each later get() asks every provider for a value and
 * hands the values to newInstance, which calls the AppStartup constructor. newInstance can also be
 * called directly with objects that are already built, and no provider is involved then. Apart
 * from the provider fields the class holds no state and keeps no built AppStartup between calls.
 */
package ru.garsario.garsario.app;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStore;
import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.core.calls.engine.WebRtcBackend;
import ru.garsario.garsario.core.net.ConnectivityStatus;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.core.push.DesktopNotifications;
import ru.garsario.garsario.core.push.NotificationOwnership;
import ru.garsario.garsario.core.runtime.ResumableUploader;
import ru.garsario.garsario.core.runtime.RuntimeDiagnostics;
import ru.garsario.garsario.core.sound.ChatSounds;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.core.update.ClientVersionReporter;
import ru.garsario.garsario.core.update.UpdateService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls;
import ru.garsario.garsario.feature.chats.data.ChatHeaderCache;
import ru.garsario.garsario.feature.chats.data.ChatInbox;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ReadStateCache;
import ru.garsario.garsario.feature.chats.ui.chat.YouTubeCardsService;
import ru.garsario.garsario.feature.chats.ui.media.autodownload.MediaAutoDownloader;
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer;
import ru.garsario.garsario.feature.chats.ui.media.voice.WindowsVoiceSession;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.realtime.RealtimeCoordinator;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.shell.ShellBadges;
import ru.garsario.garsario.feature.statuses.data.StatusesRepository;
import ru.garsario.garsario.feature.statuses.media.StoryMediaService;

/**
 * The scope metadata marks the binding as a javax.inject Singleton, and the qualifier metadata
 * records that the ApplicationScope qualifier appears among the injected dependencies. Both only
 * describe the binding: get() below builds a fresh AppStartup on every call, so reusing a single
 * instance is not done in this class.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class AppStartup_Factory implements Factory<AppStartup> {
  private final Provider<ThemeController> themesProvider;

  // Here the name settings means the AppSettingsRepository, and LocalSettings arrives separately
  // as localSettings. RootViewModel_Factory uses the name settings for LocalSettings instead.
  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<RealtimeCoordinator> realtimeProvider;

  private final Provider<ChatInbox> inboxProvider;

  private final Provider<ChatListRepository> chatListProvider;

  // The name headers holds the ChatHeaderCache and the name reads holds the ReadStateCache; the
  // chat list itself comes separately through chatListProvider.
  private final Provider<ChatHeaderCache> headersProvider;

  private final Provider<ReadStateCache> readsProvider;

  private final Provider<ConnectivityStatus> connectivityProvider;

  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<TokenStore> tokensProvider;

  private final Provider<YouTubeCardsService> youtubeCardsProvider;

  private final Provider<StoryMediaService> storyMediaProvider;

  // The name stories holds the StatusesRepository, while StoryMediaService comes through
  // storyMediaProvider. They are separate dependencies of different types and are passed as
  // separate arguments.
  private final Provider<StatusesRepository> storiesProvider;

  private final Provider<LocalSettings> localSettingsProvider;

  private final Provider<ChatSounds> soundsProvider;

  private final Provider<ShellBadges> badgesProvider;

  private final Provider<UpdateService> updatesProvider;

  private final Provider<ClientVersionReporter> versionReportsProvider;

  private final Provider<DesktopNotifications> notificationsProvider;

  // WebRtcBackend and CallEngine come through separate providers, rtcProvider and callsProvider,
  // and reach AppStartup as the arguments rtc and calls. IncomingCalls sits between them in the
  // argument order.
  private final Provider<WebRtcBackend> rtcProvider;

  private final Provider<IncomingCalls> incomingCallsProvider;

  private final Provider<CallEngine> callsProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<VoicePlayer> voiceProvider;

  private final Provider<WindowsVoiceSession> voiceSessionProvider;

  // The name runtime holds RuntimeDiagnostics and runtimeUploads holds ResumableUploader, and
  // newInstance keeps both names for its parameters.
  private final Provider<RuntimeDiagnostics> runtimeProvider;

  private final Provider<ResumableUploader> runtimeUploadsProvider;

  private final Provider<NotificationOwnership> notificationOwnershipProvider;

  private final Provider<MediaAutoDownloader> autoMediaProvider;

  // The CoroutineScope is the last constructor argument, so in get() it is the last provider that
  // is read.
  private final Provider<CoroutineScope> scopeProvider;

  // The constructor is private so that instances come only from create. It only copies references
  // and calls no provider, so building the factory builds none of the dependencies.
  private AppStartup_Factory(Provider<ThemeController> themesProvider,
      Provider<AppSettingsRepository> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<RealtimeCoordinator> realtimeProvider, Provider<ChatInbox> inboxProvider,
      Provider<ChatListRepository> chatListProvider,
      Provider<ChatHeaderCache> headersProvider, Provider<ReadStateCache> readsProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<AppVisibility> visibilityProvider,
      Provider<TokenStore> tokensProvider, Provider<YouTubeCardsService> youtubeCardsProvider,
      Provider<StoryMediaService> storyMediaProvider,
      Provider<StatusesRepository> storiesProvider,
      Provider<LocalSettings> localSettingsProvider, Provider<ChatSounds> soundsProvider,
      Provider<ShellBadges> badgesProvider, Provider<UpdateService> updatesProvider,
      Provider<ClientVersionReporter> versionReportsProvider,
      Provider<DesktopNotifications> notificationsProvider, Provider<WebRtcBackend> rtcProvider,
      Provider<IncomingCalls> incomingCallsProvider, Provider<CallEngine> callsProvider,
      Provider<ContactNames> contactNamesProvider, Provider<VoicePlayer> voiceProvider,
      Provider<WindowsVoiceSession> voiceSessionProvider,
      Provider<RuntimeDiagnostics> runtimeProvider,
      Provider<ResumableUploader> runtimeUploadsProvider,
      Provider<NotificationOwnership> notificationOwnershipProvider,
      Provider<MediaAutoDownloader> autoMediaProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.themesProvider = themesProvider;
    this.settingsProvider = settingsProvider;
    this.authProvider = authProvider;
    this.realtimeProvider = realtimeProvider;
    this.inboxProvider = inboxProvider;
    this.chatListProvider = chatListProvider;
    this.headersProvider = headersProvider;
    this.readsProvider = readsProvider;
    this.connectivityProvider = connectivityProvider;
    this.visibilityProvider = visibilityProvider;
    this.tokensProvider = tokensProvider;
    this.youtubeCardsProvider = youtubeCardsProvider;
    this.storyMediaProvider = storyMediaProvider;
    this.storiesProvider = storiesProvider;
    this.localSettingsProvider = localSettingsProvider;
    this.soundsProvider = soundsProvider;
    this.badgesProvider = badgesProvider;
    this.updatesProvider = updatesProvider;
    this.versionReportsProvider = versionReportsProvider;
    this.notificationsProvider = notificationsProvider;
    this.rtcProvider = rtcProvider;
    this.incomingCallsProvider = incomingCallsProvider;
    this.callsProvider = callsProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.voiceProvider = voiceProvider;
    this.voiceSessionProvider = voiceSessionProvider;
    this.runtimeProvider = runtimeProvider;
    this.runtimeUploadsProvider = runtimeUploadsProvider;
    this.notificationOwnershipProvider = notificationOwnershipProvider;
    this.autoMediaProvider = autoMediaProvider;
    this.scopeProvider = scopeProvider;
  }

  // Every call resolves all 31 dependencies again through their providers and returns a new
  // AppStartup. Whether a provider returns a shared object or a new one is decided by that
  // provider, not here.
  @Override
  public AppStartup get() {
    // Java evaluates these arguments left to right, so the providers are asked in field order,
    // themesProvider first and scopeProvider last. If one throws, for example the fifth
    // (inboxProvider), the four values already fetched are dropped and the 26 providers after it
    // are never called. No AppStartup is built in that case.
    return newInstance(themesProvider.get(), settingsProvider.get(), authProvider.get(), realtimeProvider.get(), inboxProvider.get(), chatListProvider.get(), headersProvider.get(), readsProvider.get(), connectivityProvider.get(), visibilityProvider.get(), tokensProvider.get(), youtubeCardsProvider.get(), storyMediaProvider.get(), storiesProvider.get(), localSettingsProvider.get(), soundsProvider.get(), badgesProvider.get(), updatesProvider.get(), versionReportsProvider.get(), notificationsProvider.get(), rtcProvider.get(), incomingCallsProvider.get(), callsProvider.get(), contactNamesProvider.get(), voiceProvider.get(), voiceSessionProvider.get(), runtimeProvider.get(), runtimeUploadsProvider.get(), notificationOwnershipProvider.get(), autoMediaProvider.get(), scopeProvider.get());
  }

  // This is the static entry point for getting the factory. The parameters are in the same order
  // as the private constructor and the AppStartup constructor, and each provider is stored against
  // the field of the same name.
  public static AppStartup_Factory create(Provider<ThemeController> themesProvider,
      Provider<AppSettingsRepository> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<RealtimeCoordinator> realtimeProvider, Provider<ChatInbox> inboxProvider,
      Provider<ChatListRepository> chatListProvider,
      Provider<ChatHeaderCache> headersProvider, Provider<ReadStateCache> readsProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<AppVisibility> visibilityProvider,
      Provider<TokenStore> tokensProvider, Provider<YouTubeCardsService> youtubeCardsProvider,
      Provider<StoryMediaService> storyMediaProvider,
      Provider<StatusesRepository> storiesProvider,
      Provider<LocalSettings> localSettingsProvider, Provider<ChatSounds> soundsProvider,
      Provider<ShellBadges> badgesProvider, Provider<UpdateService> updatesProvider,
      Provider<ClientVersionReporter> versionReportsProvider,
      Provider<DesktopNotifications> notificationsProvider, Provider<WebRtcBackend> rtcProvider,
      Provider<IncomingCalls> incomingCallsProvider, Provider<CallEngine> callsProvider,
      Provider<ContactNames> contactNamesProvider, Provider<VoicePlayer> voiceProvider,
      Provider<WindowsVoiceSession> voiceSessionProvider,
      Provider<RuntimeDiagnostics> runtimeProvider,
      Provider<ResumableUploader> runtimeUploadsProvider,
      Provider<NotificationOwnership> notificationOwnershipProvider,
      Provider<MediaAutoDownloader> autoMediaProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new AppStartup_Factory(themesProvider, settingsProvider, authProvider, realtimeProvider, inboxProvider, chatListProvider, headersProvider, readsProvider, connectivityProvider, visibilityProvider, tokensProvider, youtubeCardsProvider, storyMediaProvider, storiesProvider, localSettingsProvider, soundsProvider, badgesProvider, updatesProvider, versionReportsProvider, notificationsProvider, rtcProvider, incomingCallsProvider, callsProvider, contactNamesProvider, voiceProvider, voiceSessionProvider, runtimeProvider, runtimeUploadsProvider, notificationOwnershipProvider, autoMediaProvider, scopeProvider);
  }

  // This builds AppStartup from objects that are already resolved, without providers, and adds no
  // logic of its own. Each argument goes in the same position to the AppStartup constructor. Both
  // settings and localSettings are passed, because they are different objects.
  public static AppStartup newInstance(ThemeController themes, AppSettingsRepository settings,
      AuthRepository auth, RealtimeCoordinator realtime, ChatInbox inbox,
      ChatListRepository chatList, ChatHeaderCache headers, ReadStateCache reads,
      ConnectivityStatus connectivity, AppVisibility visibility, TokenStore tokens,
      YouTubeCardsService youtubeCards, StoryMediaService storyMedia,
      StatusesRepository stories, LocalSettings localSettings, ChatSounds sounds,
      ShellBadges badges, UpdateService updates, ClientVersionReporter versionReports,
      DesktopNotifications notifications, WebRtcBackend rtc, IncomingCalls incomingCalls,
      CallEngine calls, ContactNames contactNames, VoicePlayer voice,
      WindowsVoiceSession voiceSession, RuntimeDiagnostics runtime,
      ResumableUploader runtimeUploads, NotificationOwnership notificationOwnership,
      MediaAutoDownloader autoMedia, CoroutineScope scope) {
    return new AppStartup(themes, settings, auth, realtime, inbox, chatList, headers, reads, connectivity, visibility, tokens, youtubeCards, storyMedia, stories, localSettings, sounds, badges, updates, versionReports, notifications, rtc, incomingCalls, calls, contactNames, voice, voiceSession, runtime, runtimeUploads, notificationOwnership, autoMedia, scope);
  }
}
