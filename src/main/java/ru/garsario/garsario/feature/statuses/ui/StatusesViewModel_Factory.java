/*
 * Builds StatusesViewModel from thirteen dependencies: the statuses repository, auth, app and
 * local settings, the chat list and outbox, status media and video compression, the socket
 * service, reported content, app visibility, contact names and home tabs. create stores one
 * provider per dependency, and get asks all thirteen for a value and passes them in order to
 * newInstance, which calls the constructor. ScopeMetadata is empty here, unlike the other
 * factories, so the binding is unscoped and every get produces a separate view model.
 */
package ru.garsario.garsario.feature.statuses.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatOutbox;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.safety.data.ReportedContent;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.shell.HomeTabs;
import ru.garsario.garsario.feature.statuses.data.StatusesRepository;
import ru.garsario.garsario.feature.statuses.media.StatusMedia;
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class StatusesViewModel_Factory implements Factory<StatusesViewModel> {
  // Each field holds a provider, not a value, so nothing is resolved until get runs, and a
  // dependency whose provider returns a new object each time gets a fresh one per view model.
  private final Provider<StatusesRepository> repoProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<LocalSettings> localSettingsProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<ChatOutbox> outboxProvider;

  private final Provider<StatusMedia> mediaProvider;

  private final Provider<StatusVideoCompressor> compressorProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ReportedContent> reportedProvider;

  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<HomeTabs> tabsProvider;

  // Private, so instances are obtained through create, which takes the providers in the same order
  // as these parameters.
  private StatusesViewModel_Factory(Provider<StatusesRepository> repoProvider,
      Provider<AuthRepository> authProvider, Provider<AppSettingsRepository> appSettingsProvider,
      Provider<LocalSettings> localSettingsProvider, Provider<ChatListRepository> chatListProvider,
      Provider<ChatOutbox> outboxProvider, Provider<StatusMedia> mediaProvider,
      Provider<StatusVideoCompressor> compressorProvider, Provider<SocketService> socketProvider,
      Provider<ReportedContent> reportedProvider, Provider<AppVisibility> visibilityProvider,
      Provider<ContactNames> contactNamesProvider, Provider<HomeTabs> tabsProvider) {
    this.repoProvider = repoProvider;
    this.authProvider = authProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.localSettingsProvider = localSettingsProvider;
    this.chatListProvider = chatListProvider;
    this.outboxProvider = outboxProvider;
    this.mediaProvider = mediaProvider;
    this.compressorProvider = compressorProvider;
    this.socketProvider = socketProvider;
    this.reportedProvider = reportedProvider;
    this.visibilityProvider = visibilityProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.tabsProvider = tabsProvider;
  }

  @Override
  public StatusesViewModel get() {
    // Arguments are evaluated left to right, so providers are queried in constructor order, each
    // exactly once per view model; a provider that throws stops construction before the
    // constructor runs.
    return newInstance(repoProvider.get(), authProvider.get(), appSettingsProvider.get(), localSettingsProvider.get(), chatListProvider.get(), outboxProvider.get(), mediaProvider.get(), compressorProvider.get(), socketProvider.get(), reportedProvider.get(), visibilityProvider.get(), contactNamesProvider.get(), tabsProvider.get());
  }

  // The thirteen providers must be passed in this order, and every type is distinct, so a swapped
  // pair fails to compile rather than wiring the wrong dependency.
  public static StatusesViewModel_Factory create(Provider<StatusesRepository> repoProvider,
      Provider<AuthRepository> authProvider, Provider<AppSettingsRepository> appSettingsProvider,
      Provider<LocalSettings> localSettingsProvider, Provider<ChatListRepository> chatListProvider,
      Provider<ChatOutbox> outboxProvider, Provider<StatusMedia> mediaProvider,
      Provider<StatusVideoCompressor> compressorProvider, Provider<SocketService> socketProvider,
      Provider<ReportedContent> reportedProvider, Provider<AppVisibility> visibilityProvider,
      Provider<ContactNames> contactNamesProvider, Provider<HomeTabs> tabsProvider) {
    return new StatusesViewModel_Factory(repoProvider, authProvider, appSettingsProvider, localSettingsProvider, chatListProvider, outboxProvider, mediaProvider, compressorProvider, socketProvider, reportedProvider, visibilityProvider, contactNamesProvider, tabsProvider);
  }

  // Takes already resolved dependencies, letting callers construct the view model with their own
  // instances and skip the providers.
  public static StatusesViewModel newInstance(StatusesRepository repo, AuthRepository auth,
      AppSettingsRepository appSettings, LocalSettings localSettings, ChatListRepository chatList,
      ChatOutbox outbox, StatusMedia media, StatusVideoCompressor compressor, SocketService socket,
      ReportedContent reported, AppVisibility visibility, ContactNames contactNames, HomeTabs tabs) {
    // Argument order mirrors the StatusesViewModel constructor, so adding or removing a dependency
    // means updating the fields, the constructor, create, get and this method together.
    return new StatusesViewModel(repo, auth, appSettings, localSettings, chatList, outbox, media, compressor, socket, reported, visibility, contactNames, tabs);
  }
}
