/*
 * Wires the app's object graph with Dagger providers and hands out its shared services and
 * ViewModels through the AppGraph interface. AppGraphImpl's constructor runs ten initialize steps
 * in a fixed order. Each step stores providers in fields that later steps read, and the accessor
 * methods call get() on those fields. A provider wrapped in DoubleCheck creates its object on the
 * first get() and returns that same object afterwards; any other provider creates a new object on
 * every get(). AuthRepository sits in a dependency cycle through the SessionHooks set, so it
 * starts as a DelegateFactory placeholder that the third step fills in. ViewModel providers and
 * three factory types are exposed as maps keyed by class.
 */
package ru.garsario.garsario.app.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.DaggerGenerated;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapBuilder;
import dagger.internal.Provider;
import dagger.internal.SetFactory;

import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import ru.garsario.garsario.app.AppStartup;
import ru.garsario.garsario.app.AppStartup_Factory;
import ru.garsario.garsario.app.RootViewModel;
import ru.garsario.garsario.app.RootViewModel_Factory;
import ru.garsario.garsario.app.nav.NavRequests;
import ru.garsario.garsario.app.nav.NavRequests_Factory;
import ru.garsario.garsario.app.shell.ContentShareViewModel;
import ru.garsario.garsario.app.shell.ContentShareViewModel_Factory;
import ru.garsario.garsario.app.shell.DesktopShellViewModel;
import ru.garsario.garsario.app.shell.DesktopShellViewModel_Factory;
import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.core.ActiveFamily_Factory;
import ru.garsario.garsario.core.api.AuthHeaderInterceptor;
import ru.garsario.garsario.core.api.AuthHeaderInterceptor_Factory;
import ru.garsario.garsario.core.api.NetworkModule_ProvideApiClientFactory;
import ru.garsario.garsario.core.api.NetworkModule_ProvideApiPrefixFactory;
import ru.garsario.garsario.core.api.NetworkModule_ProvideBareClientFactory;
import ru.garsario.garsario.core.api.NetworkModule_ProvideMediaClientFactory;
import ru.garsario.garsario.core.api.NetworkModule_ProvideRetrofitFactory;
import ru.garsario.garsario.core.api.SessionEvents;
import ru.garsario.garsario.core.api.SessionEvents_Factory;
import ru.garsario.garsario.core.api.TokenAuthenticator;
import ru.garsario.garsario.core.api.TokenAuthenticator_Factory;
import ru.garsario.garsario.core.api.TokenRefresher;
import ru.garsario.garsario.core.api.TokenRefresher_Factory;
import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.api.TokenStore;
import ru.garsario.garsario.core.api.TokenStore_Factory;
import ru.garsario.garsario.core.badge.AppBadge;
import ru.garsario.garsario.core.badge.AppBadge_Factory;
import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.cache.JsonDiskCache_Factory;
import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.calls.CallApiModule_Companion_ProvideCallDispatcherFactory;
import ru.garsario.garsario.core.calls.CallApiModule_Companion_ProvideClockFactory;
import ru.garsario.garsario.core.calls.CallApiModule_Companion_ProvideIceApiFactory;
import ru.garsario.garsario.core.calls.devices.CallDevices;
import ru.garsario.garsario.core.calls.engine.AuthCallIdentity;
import ru.garsario.garsario.core.calls.engine.AuthCallIdentity_Factory;
import ru.garsario.garsario.core.calls.engine.CallAudioControl;
import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.core.calls.engine.CallIdentity;
import ru.garsario.garsario.core.calls.engine.CallNetSource;
import ru.garsario.garsario.core.calls.engine.CallPermissionsGate;
import ru.garsario.garsario.core.calls.engine.CallPrefs;
import ru.garsario.garsario.core.calls.engine.CallRoomInfo;
import ru.garsario.garsario.core.calls.engine.CallServiceControl;
import ru.garsario.garsario.core.calls.engine.CallSessionHook;
import ru.garsario.garsario.core.calls.engine.CallSessionHook_Factory;
import ru.garsario.garsario.core.calls.engine.CallSignaling;
import ru.garsario.garsario.core.calls.engine.CallSoundControl;
import ru.garsario.garsario.core.calls.engine.CallsIceApi;
import ru.garsario.garsario.core.calls.engine.ChatCallRooms;
import ru.garsario.garsario.core.calls.engine.ChatCallRooms_Factory;
import ru.garsario.garsario.core.calls.engine.GroupCallEngine;
import ru.garsario.garsario.core.calls.engine.GroupCallEngine_Factory;
import ru.garsario.garsario.core.calls.engine.LocalCallPrefs;
import ru.garsario.garsario.core.calls.engine.LocalCallPrefs_Factory;
import ru.garsario.garsario.core.calls.engine.MultiCallEngine;
import ru.garsario.garsario.core.calls.engine.MultiCallEngine_Factory;
import ru.garsario.garsario.core.calls.engine.NetWatchCallNet;
import ru.garsario.garsario.core.calls.engine.NetWatchCallNet_Factory;
import ru.garsario.garsario.core.calls.engine.ProximityControl;
import ru.garsario.garsario.core.calls.engine.RtcBackend;
import ru.garsario.garsario.core.calls.engine.SocketCallSignaling;
import ru.garsario.garsario.core.calls.engine.SocketCallSignaling_Factory;
import ru.garsario.garsario.core.calls.engine.WebRtcBackend;
import ru.garsario.garsario.core.calls.engine.WebRtcBackend_Factory;
import ru.garsario.garsario.core.calls.log.CallLog;
import ru.garsario.garsario.core.calls.log.CallLog_Factory;
import ru.garsario.garsario.core.calls.mic.MicWatch;
import ru.garsario.garsario.core.calls.mic.MicWatch_Factory;
import ru.garsario.garsario.core.calls.platform.DesktopCallAudio;
import ru.garsario.garsario.core.calls.platform.DesktopCallAudio_Factory;
import ru.garsario.garsario.core.calls.platform.DesktopCallPermissions;
import ru.garsario.garsario.core.calls.platform.DesktopCallPermissions_Factory;
import ru.garsario.garsario.core.calls.platform.DesktopCallService;
import ru.garsario.garsario.core.calls.platform.DesktopCallService_Factory;
import ru.garsario.garsario.core.calls.platform.DesktopProximity;
import ru.garsario.garsario.core.calls.platform.DesktopProximity_Factory;
import ru.garsario.garsario.core.calls.sound.CallSounds;
import ru.garsario.garsario.core.calls.sound.CallSounds_Factory;
import ru.garsario.garsario.core.di.CoroutinesModule_ProvideApplicationScopeFactory;
import ru.garsario.garsario.core.di.CoroutinesModule_ProvideIoDispatcherFactory;
import ru.garsario.garsario.core.net.ConnectivityStatus;
import ru.garsario.garsario.core.net.ConnectivityStatus_Factory;
import ru.garsario.garsario.core.net.HttpConnectionProbe;
import ru.garsario.garsario.core.net.HttpConnectionProbe_Factory;
import ru.garsario.garsario.core.net.InternetWatch;
import ru.garsario.garsario.core.net.InternetWatch_Factory;
import ru.garsario.garsario.core.net.NetWatch;
import ru.garsario.garsario.core.net.NetWatch_Factory;
import ru.garsario.garsario.core.net.WindowsMediaNetwork;
import ru.garsario.garsario.core.net.WindowsMediaNetwork_Factory;
import ru.garsario.garsario.core.platform.DesktopPrefs;
import ru.garsario.garsario.core.platform.DesktopPrefs_Factory;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.core.push.AppVisibility_Factory;
import ru.garsario.garsario.core.push.DesktopNotifications;
import ru.garsario.garsario.core.push.DesktopNotifications_Factory;
import ru.garsario.garsario.core.push.DeviceRegistration;
import ru.garsario.garsario.core.push.DeviceRegistration_Factory;
import ru.garsario.garsario.core.push.NotificationOwnership;
import ru.garsario.garsario.core.push.NotificationOwnership_Factory;
import ru.garsario.garsario.core.push.TargetMessage;
import ru.garsario.garsario.core.push.TargetMessage_Factory;
import ru.garsario.garsario.core.push.TargetVisibility;
import ru.garsario.garsario.core.push.TargetVisibility_Factory;
import ru.garsario.garsario.core.realtime.SocketConnectionState;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.realtime.SocketService_Factory;
import ru.garsario.garsario.core.runtime.DiagnosticBuffer;
import ru.garsario.garsario.core.runtime.DiagnosticBuffer_Factory;
import ru.garsario.garsario.core.runtime.DiagnosticsInterceptor;
import ru.garsario.garsario.core.runtime.DiagnosticsInterceptor_Factory;
import ru.garsario.garsario.core.runtime.ResumableUploader;
import ru.garsario.garsario.core.runtime.ResumableUploader_Factory;
import ru.garsario.garsario.core.runtime.RuntimeApi;
import ru.garsario.garsario.core.runtime.RuntimeDiagnostics;
import ru.garsario.garsario.core.runtime.RuntimeDiagnostics_Factory;
import ru.garsario.garsario.core.runtime.RuntimeModule_ApiFactory;
import ru.garsario.garsario.core.sound.ChatSounds;
import ru.garsario.garsario.core.sound.ChatSounds_Factory;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.storage.LocalSettings_Factory;
import ru.garsario.garsario.core.storage.db.AppDatabase;
import ru.garsario.garsario.core.storage.db.DatabaseModule_ProvideChatsDaoFactory;
import ru.garsario.garsario.core.storage.db.DatabaseModule_ProvideDatabaseFactory;
import ru.garsario.garsario.core.storage.db.DatabaseModule_ProvideMessagesDaoFactory;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.core.theme.ThemeController_Factory;
import ru.garsario.garsario.core.update.ClientVersionReporter;
import ru.garsario.garsario.core.update.ClientVersionReporter_Factory;
import ru.garsario.garsario.core.update.UpdateApi;
import ru.garsario.garsario.core.update.UpdateModule_ProvideUpdateApiFactory;
import ru.garsario.garsario.core.update.UpdatePromptViewModel;
import ru.garsario.garsario.core.update.UpdatePromptViewModel_Factory;
import ru.garsario.garsario.core.update.UpdateService;
import ru.garsario.garsario.core.update.UpdateService_Factory;
import ru.garsario.garsario.feature.admin.data.AdminApi;
import ru.garsario.garsario.feature.admin.data.AdminModule_ProvideAdminApiFactory;
import ru.garsario.garsario.feature.admin.data.AdminRepository;
import ru.garsario.garsario.feature.admin.data.AdminRepository_Factory;
import ru.garsario.garsario.feature.admin.ui.AdminViewModel;
import ru.garsario.garsario.feature.admin.ui.AdminViewModel_Factory;
import ru.garsario.garsario.feature.announcements.data.AnnouncementsApi;
import ru.garsario.garsario.feature.announcements.data.AnnouncementsModule_ProvideAnnouncementsApiFactory;
import ru.garsario.garsario.feature.announcements.data.AnnouncementsRepository;
import ru.garsario.garsario.feature.announcements.data.AnnouncementsRepository_Factory;
import ru.garsario.garsario.feature.announcements.ui.AnnouncementsViewModel;
import ru.garsario.garsario.feature.announcements.ui.AnnouncementsViewModel_Factory;
import ru.garsario.garsario.feature.auth.data.AuthApi;
import ru.garsario.garsario.feature.auth.data.AuthModule_Companion_ProvideAuthApiFactory;
import ru.garsario.garsario.feature.auth.data.AuthModule_Companion_ProvideEmailRecoveryFactory;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.auth.data.AuthRepository_Factory;
import ru.garsario.garsario.feature.auth.data.DeviceLinkApi;
import ru.garsario.garsario.feature.auth.data.DeviceLinkModule_ProvideDeviceLinkApiFactory;
import ru.garsario.garsario.feature.auth.data.DeviceLinkRepository;
import ru.garsario.garsario.feature.auth.data.DeviceLinkRepository_Factory;
import ru.garsario.garsario.feature.auth.data.EmailRecoveryApi;
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository;
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository_Factory;
import ru.garsario.garsario.feature.auth.data.SessionHooks;
import ru.garsario.garsario.feature.auth.ui.AuthViewModel;
import ru.garsario.garsario.feature.auth.ui.AuthViewModel_Factory;
import ru.garsario.garsario.feature.auth.ui.QrLoginViewModel;
import ru.garsario.garsario.feature.auth.ui.QrLoginViewModel_Factory;
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls;
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls_Factory;
import ru.garsario.garsario.feature.calls.log.CallsLogApi;
import ru.garsario.garsario.feature.calls.log.CallsLogModule_ProvideCallsLogApiFactory;
import ru.garsario.garsario.feature.calls.log.CallsLogRepository;
import ru.garsario.garsario.feature.calls.log.CallsLogRepository_Factory;
import ru.garsario.garsario.feature.calls.log.CallsLogViewModel;
import ru.garsario.garsario.feature.calls.log.CallsLogViewModel_Factory;
import ru.garsario.garsario.feature.calls.screen.AppCallPeopleSource;
import ru.garsario.garsario.feature.calls.screen.AppCallPeopleSource_Factory;
import ru.garsario.garsario.feature.calls.screen.CallCaptureViewModel;
import ru.garsario.garsario.feature.calls.screen.CallCaptureViewModel_Factory;
import ru.garsario.garsario.feature.calls.screen.CallNotices;
import ru.garsario.garsario.feature.calls.screen.CallNoticesViewModel;
import ru.garsario.garsario.feature.calls.screen.CallNoticesViewModel_Factory;
import ru.garsario.garsario.feature.calls.screen.CallNotices_Factory;
import ru.garsario.garsario.feature.calls.screen.CallPeopleSource;
import ru.garsario.garsario.feature.calls.screen.CallScreenPresence;
import ru.garsario.garsario.feature.calls.screen.CallScreenPresence_Factory;
import ru.garsario.garsario.feature.calls.screen.CallScreenViewModel;
import ru.garsario.garsario.feature.calls.screen.CallScreenViewModel_Factory;
import ru.garsario.garsario.feature.calls.screen.CallScreenViewModel_Factory_Impl;
import ru.garsario.garsario.feature.calls.screen.FloatingCallDevicesViewModel;
import ru.garsario.garsario.feature.calls.screen.FloatingCallDevicesViewModel_Factory;
import ru.garsario.garsario.feature.calls.screen.invite.InviteHistoryApi;
import ru.garsario.garsario.feature.calls.screen.invite.InviteModule_Companion_ProvideInviteHistoryApiFactory;
import ru.garsario.garsario.feature.calls.screen.invite.InvitePeopleSource;
import ru.garsario.garsario.feature.calls.screen.invite.InviteViewModel;
import ru.garsario.garsario.feature.calls.screen.invite.InviteViewModel_Factory;
import ru.garsario.garsario.feature.calls.screen.invite.ServerInvitePeopleSource;
import ru.garsario.garsario.feature.calls.screen.invite.ServerInvitePeopleSource_Factory;
import ru.garsario.garsario.feature.channels.ChannelHeaders;
import ru.garsario.garsario.feature.channels.ChannelHeaders_Factory;
import ru.garsario.garsario.feature.channels.ChannelsApi;
import ru.garsario.garsario.feature.channels.ChannelsModule_ApiFactory;
import ru.garsario.garsario.feature.channels.ChannelsModule_HeaderSessionHookFactory;
import ru.garsario.garsario.feature.channels.ChannelsViewModel;
import ru.garsario.garsario.feature.channels.ChannelsViewModel_Factory;
import ru.garsario.garsario.feature.chats.data.ChatHeaderCache;
import ru.garsario.garsario.feature.chats.data.ChatHeaderCache_Factory;
import ru.garsario.garsario.feature.chats.data.ChatInbox;
import ru.garsario.garsario.feature.chats.data.ChatInbox_Factory;
import ru.garsario.garsario.feature.chats.data.ChatInfoApi;
import ru.garsario.garsario.feature.chats.data.ChatInfoModule_ProvideChatInfoApiFactory;
import ru.garsario.garsario.feature.chats.data.ChatInfoRepository;
import ru.garsario.garsario.feature.chats.data.ChatInfoRepository_Factory;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository_Factory;
import ru.garsario.garsario.feature.chats.data.ChatOutbox;
import ru.garsario.garsario.feature.chats.data.ChatOutbox_Factory;
import ru.garsario.garsario.feature.chats.data.ChatsApi;
import ru.garsario.garsario.feature.chats.data.ChatsModule_ProvideChatsApiFactory;
import ru.garsario.garsario.feature.chats.data.GroupLeaveRepository;
import ru.garsario.garsario.feature.chats.data.GroupLeaveRepository_Factory;
import ru.garsario.garsario.feature.chats.data.HistoryBoundary;
import ru.garsario.garsario.feature.chats.data.HistoryBoundary_Factory;
import ru.garsario.garsario.feature.chats.data.LiveChatPresence;
import ru.garsario.garsario.feature.chats.data.LiveChatPresence_Factory;
import ru.garsario.garsario.feature.chats.data.MessagesRepository;
import ru.garsario.garsario.feature.chats.data.MessagesRepository_Factory;
import ru.garsario.garsario.feature.chats.data.OpenChats;
import ru.garsario.garsario.feature.chats.data.OpenChats_Factory;
import ru.garsario.garsario.feature.chats.data.OutboxFiles;
import ru.garsario.garsario.feature.chats.data.OutboxFiles_Factory;
import ru.garsario.garsario.feature.chats.data.ReadStateCache;
import ru.garsario.garsario.feature.chats.data.ReadStateCache_Factory;
import ru.garsario.garsario.feature.chats.data.SentMediaCache;
import ru.garsario.garsario.feature.chats.data.UploadProgress;
import ru.garsario.garsario.feature.chats.data.UploadProgress_Factory;
import ru.garsario.garsario.feature.chats.data.db.ChatsDao;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;
import ru.garsario.garsario.feature.chats.ui.blocked.BlockedUsersViewModel;
import ru.garsario.garsario.feature.chats.ui.blocked.BlockedUsersViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.chat.AdminChatViewModel;
import ru.garsario.garsario.feature.chats.ui.chat.AdminChatViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.chat.ChatQuoteResolver;
import ru.garsario.garsario.feature.chats.ui.chat.ChatQuoteResolver_Factory;
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenApi;
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenGateway;
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenModule_Companion_ProvideChatScreenApiFactory;
import ru.garsario.garsario.feature.chats.ui.chat.ChatViewModel;
import ru.garsario.garsario.feature.chats.ui.chat.ChatViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.chat.ChatViewModel_Factory_Impl;
import ru.garsario.garsario.feature.chats.ui.chat.DefaultChatScreenGateway;
import ru.garsario.garsario.feature.chats.ui.chat.DefaultChatScreenGateway_Factory;
import ru.garsario.garsario.feature.chats.ui.chat.MentionsLoader;
import ru.garsario.garsario.feature.chats.ui.chat.MentionsLoader_Factory;
import ru.garsario.garsario.feature.chats.ui.chat.YouTubeCardsService;
import ru.garsario.garsario.feature.chats.ui.chat.YouTubeCardsService_Factory;
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel;
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel_Factory_Impl;
import ru.garsario.garsario.feature.chats.ui.list.ArchivedChatsViewModel;
import ru.garsario.garsario.feature.chats.ui.list.ArchivedChatsViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.list.ChatListPresenceViewModel;
import ru.garsario.garsario.feature.chats.ui.list.ChatListPresenceViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.list.ChatRowCall;
import ru.garsario.garsario.feature.chats.ui.list.ChatRowCall_Factory;
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel;
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.list.MissedCalls;
import ru.garsario.garsario.feature.chats.ui.list.MissedCallsApi;
import ru.garsario.garsario.feature.chats.ui.list.MissedCallsModule_ProvideMissedCallsApiFactory;
import ru.garsario.garsario.feature.chats.ui.list.MissedCalls_Factory;
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel;
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.media.attach.ContactAttachmentViewModel;
import ru.garsario.garsario.feature.chats.ui.media.attach.ContactAttachmentViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoDownloadSettings;
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoDownloadSettings_Factory;
import ru.garsario.garsario.feature.chats.ui.media.autodownload.MediaAutoDownloader;
import ru.garsario.garsario.feature.chats.ui.media.autodownload.MediaAutoDownloader_Factory;
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache;
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache_Factory;
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatSentMediaCache;
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatSentMediaCache_Factory;
import ru.garsario.garsario.feature.chats.ui.media.cache.PcVideoRescue;
import ru.garsario.garsario.feature.chats.ui.media.cache.PcVideoRescue_Factory;
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles_Factory;
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener;
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener_Factory;
import ru.garsario.garsario.feature.chats.ui.media.view.RemoteVideoFrames;
import ru.garsario.garsario.feature.chats.ui.media.view.RemoteVideoFrames_Factory;
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles;
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles_Factory;
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryServicesHolder;
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryServicesHolder_Factory;
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.MediaFavorites;
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.MediaFavorites_Factory;
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer;
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer_Factory;
import ru.garsario.garsario.feature.chats.ui.media.voice.WindowsVoiceSession;
import ru.garsario.garsario.feature.chats.ui.media.voice.WindowsVoiceSession_Factory;
import ru.garsario.garsario.feature.chats.ui.newchat.NewChatViewModel;
import ru.garsario.garsario.feature.chats.ui.newchat.NewChatViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.search.MessageSearchViewModel;
import ru.garsario.garsario.feature.chats.ui.search.MessageSearchViewModel_Factory;
import ru.garsario.garsario.feature.chats.ui.subgroups.SubgroupsViewModel;
import ru.garsario.garsario.feature.chats.ui.subgroups.SubgroupsViewModel_Factory;
import ru.garsario.garsario.feature.contacts.data.ContactActions;
import ru.garsario.garsario.feature.contacts.data.ContactActions_Factory;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.contacts.data.ContactNames_Factory;
import ru.garsario.garsario.feature.contacts.data.PhoneBook;
import ru.garsario.garsario.feature.contacts.data.PhoneBook_Factory;
import ru.garsario.garsario.feature.contacts.data.PhoneContactAliases;
import ru.garsario.garsario.feature.contacts.data.PhoneContactAliases_Factory;
import ru.garsario.garsario.feature.contacts.data.ContactsRepository;
import ru.garsario.garsario.feature.contacts.data.ContactsRepository_Factory;
import ru.garsario.garsario.feature.contacts.ui.ContactsMatchViewModel;
import ru.garsario.garsario.feature.contacts.ui.ContactsMatchViewModel_Factory;
import ru.garsario.garsario.feature.events.common.SectionProposals;
import ru.garsario.garsario.feature.events.common.SectionProposals_Factory;
import ru.garsario.garsario.feature.events.data.EventBadges;
import ru.garsario.garsario.feature.events.data.EventBadges_Factory;
import ru.garsario.garsario.feature.events.data.EventsApi;
import ru.garsario.garsario.feature.events.data.EventsModule_ProvideEventsApiFactory;
import ru.garsario.garsario.feature.events.data.EventsRepository;
import ru.garsario.garsario.feature.events.data.EventsRepository_Factory;
import ru.garsario.garsario.feature.events.ui.CreateEventViewModel;
import ru.garsario.garsario.feature.events.ui.CreateEventViewModel_Factory;
import ru.garsario.garsario.feature.events.ui.EventDetailsViewModel;
import ru.garsario.garsario.feature.events.ui.EventDetailsViewModel_Factory;
import ru.garsario.garsario.feature.events.ui.EventsArchiveViewModel;
import ru.garsario.garsario.feature.events.ui.EventsArchiveViewModel_Factory;
import ru.garsario.garsario.feature.events.ui.EventsViewModel;
import ru.garsario.garsario.feature.events.ui.EventsViewModel_Factory;
import ru.garsario.garsario.feature.families.data.FamiliesApi;
import ru.garsario.garsario.feature.families.data.FamiliesModule_ProvideFamiliesApiFactory;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository_Factory;
import ru.garsario.garsario.feature.families.ui.CreateFamilyViewModel;
import ru.garsario.garsario.feature.families.ui.CreateFamilyViewModel_Factory;
import ru.garsario.garsario.feature.families.ui.CrestImagePreparer;
import ru.garsario.garsario.feature.families.ui.CrestImagePreparer_Factory;
import ru.garsario.garsario.feature.families.ui.FamiliesHubViewModel;
import ru.garsario.garsario.feature.families.ui.FamiliesHubViewModel_Factory;
import ru.garsario.garsario.feature.families.ui.FamilyDetailViewModel;
import ru.garsario.garsario.feature.families.ui.FamilyDetailViewModel_Factory;
import ru.garsario.garsario.feature.families.ui.FamilyModerationViewModel;
import ru.garsario.garsario.feature.families.ui.FamilyModerationViewModel_Factory;
import ru.garsario.garsario.feature.families.ui.FindFamilyViewModel;
import ru.garsario.garsario.feature.families.ui.FindFamilyViewModel_Factory;
import ru.garsario.garsario.feature.feed.data.FeedApi;
import ru.garsario.garsario.feature.feed.data.FeedModule_ProvideFeedApiFactory;
import ru.garsario.garsario.feature.feed.data.FeedRepository;
import ru.garsario.garsario.feature.feed.data.FeedRepository_Factory;
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep;
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep_Factory;
import ru.garsario.garsario.feature.feed.ui.CommentsViewModel;
import ru.garsario.garsario.feature.feed.ui.CommentsViewModel_Factory;
import ru.garsario.garsario.feature.feed.ui.CreatePostViewModel;
import ru.garsario.garsario.feature.feed.ui.CreatePostViewModel_Factory;
import ru.garsario.garsario.feature.feed.ui.FeedViewModel;
import ru.garsario.garsario.feature.feed.ui.FeedViewModel_Factory;
import ru.garsario.garsario.feature.games.ChatGamesRepository;
import ru.garsario.garsario.feature.games.ChatGamesRepository_Factory;
import ru.garsario.garsario.feature.games.ChatGamesViewModel;
import ru.garsario.garsario.feature.games.ChatGamesViewModel_Factory;
import ru.garsario.garsario.feature.moderation.data.ModerationApi;
import ru.garsario.garsario.feature.moderation.data.ModerationModule_ProvideModerationApiFactory;
import ru.garsario.garsario.feature.moderation.data.ModerationRepository;
import ru.garsario.garsario.feature.moderation.data.ModerationRepository_Factory;
import ru.garsario.garsario.feature.moderation.ui.AdminModerationViewModel;
import ru.garsario.garsario.feature.moderation.ui.AdminModerationViewModel_Factory;
import ru.garsario.garsario.feature.people.PeoplePresenceViewModel;
import ru.garsario.garsario.feature.people.PeoplePresenceViewModel_Factory;
import ru.garsario.garsario.feature.people.PeopleViewModel;
import ru.garsario.garsario.feature.people.PeopleViewModel_Factory;
import ru.garsario.garsario.feature.profile.data.AvatarUploader;
import ru.garsario.garsario.feature.profile.data.AvatarUploader_Factory;
import ru.garsario.garsario.feature.profile.ui.EditProfileViewModel;
import ru.garsario.garsario.feature.profile.ui.EditProfileViewModel_Factory;
import ru.garsario.garsario.feature.profile.ui.NotificationsSettingsViewModel;
import ru.garsario.garsario.feature.profile.ui.NotificationsSettingsViewModel_Factory;
import ru.garsario.garsario.feature.profile.ui.PrivacySettingsViewModel;
import ru.garsario.garsario.feature.profile.ui.PrivacySettingsViewModel_Factory;
import ru.garsario.garsario.feature.profile.ui.ProfileViewModel;
import ru.garsario.garsario.feature.profile.ui.ProfileViewModel_Factory;
import ru.garsario.garsario.feature.profile.ui.SecurityViewModel;
import ru.garsario.garsario.feature.profile.ui.SecurityViewModel_Factory;
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel;
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel_Factory;
import ru.garsario.garsario.feature.reads.data.ReadsApi;
import ru.garsario.garsario.feature.reads.data.ReadsModule_ProvideReadsApiFactory;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;
import ru.garsario.garsario.feature.reads.data.ReadsRepository_Factory;
import ru.garsario.garsario.feature.realtime.RealtimeCoordinator;
import ru.garsario.garsario.feature.realtime.RealtimeCoordinator_Factory;
import ru.garsario.garsario.feature.safety.data.ReportedContent;
import ru.garsario.garsario.feature.safety.data.ReportedContent_Factory;
import ru.garsario.garsario.feature.safety.data.SafetyApi;
import ru.garsario.garsario.feature.safety.data.SafetyModule_ProvideSafetyApiFactory;
import ru.garsario.garsario.feature.safety.data.SafetyRepository;
import ru.garsario.garsario.feature.safety.data.SafetyRepository_Factory;
import ru.garsario.garsario.feature.safety.ui.AdminReportsViewModel;
import ru.garsario.garsario.feature.safety.ui.AdminReportsViewModel_Factory;
import ru.garsario.garsario.feature.safety.ui.DeleteAccountViewModel;
import ru.garsario.garsario.feature.safety.ui.DeleteAccountViewModel_Factory;
import ru.garsario.garsario.feature.safety.ui.ReportViewModel;
import ru.garsario.garsario.feature.safety.ui.ReportViewModel_Factory;
import ru.garsario.garsario.feature.safety.ui.TermsGateViewModel;
import ru.garsario.garsario.feature.safety.ui.TermsGateViewModel_Factory;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository_Factory;
import ru.garsario.garsario.feature.settings.data.SettingsApi;
import ru.garsario.garsario.feature.settings.data.SettingsModule_ProvideSettingsApiFactory;
import ru.garsario.garsario.feature.settings.diagnostics.CallDiagnosticsViewModel;
import ru.garsario.garsario.feature.settings.diagnostics.CallDiagnosticsViewModel_Factory;
import ru.garsario.garsario.feature.settings.ui.SettingsBadge;
import ru.garsario.garsario.feature.settings.ui.SettingsBadge_Factory;
import ru.garsario.garsario.feature.settings.ui.SettingsViewModel;
import ru.garsario.garsario.feature.settings.ui.SettingsViewModel_Factory;
import ru.garsario.garsario.feature.shell.HomeTabs;
import ru.garsario.garsario.feature.shell.HomeTabs_Factory;
import ru.garsario.garsario.feature.shell.ShellBadges;
import ru.garsario.garsario.feature.shell.ShellBadges_Factory;
import ru.garsario.garsario.feature.statuses.data.StatusesApi;
import ru.garsario.garsario.feature.statuses.data.StatusesModule_ProvideStatusesApiFactory;
import ru.garsario.garsario.feature.statuses.data.StatusesRepository;
import ru.garsario.garsario.feature.statuses.data.StatusesRepository_Factory;
import ru.garsario.garsario.feature.statuses.media.StatusMedia;
import ru.garsario.garsario.feature.statuses.media.StatusMedia_Factory;
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor;
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor_Factory;
import ru.garsario.garsario.feature.statuses.media.StoryMediaService;
import ru.garsario.garsario.feature.statuses.media.StoryMediaService_Factory;
import ru.garsario.garsario.feature.statuses.ui.StatusesViewModel;
import ru.garsario.garsario.feature.statuses.ui.StatusesViewModel_Factory;
import ru.garsario.garsario.feature.themes.data.ThemeRepository;
import ru.garsario.garsario.feature.themes.data.ThemeRepository_Factory;
import ru.garsario.garsario.feature.themes.data.ThemeSelector;
import ru.garsario.garsario.feature.themes.data.ThemeSelector_Factory;
import ru.garsario.garsario.feature.themes.data.ThemesApi;
import ru.garsario.garsario.feature.themes.data.ThemesModule_ProvideThemesApiFactory;
import ru.garsario.garsario.feature.themes.ui.ThemesViewModel;
import ru.garsario.garsario.feature.themes.ui.ThemesViewModel_Factory;
import ru.garsario.garsario.feature.tree.family.data.KinRepository;
import ru.garsario.garsario.feature.tree.family.data.KinRepository_Factory;
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeApi;
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeModule_ProvideFormalTreeApiFactory;
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository;
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository_Factory;
import ru.garsario.garsario.feature.tree.formal.ui.FormalTreeViewModel;
import ru.garsario.garsario.feature.tree.formal.ui.FormalTreeViewModel_Factory;
import ru.garsario.garsario.feature.tree.ui.FamilySettingsViewModel;
import ru.garsario.garsario.feature.tree.ui.FamilySettingsViewModel_Factory;
import ru.garsario.garsario.feature.tree.ui.LivingTreeViewModel;
import ru.garsario.garsario.feature.tree.ui.LivingTreeViewModel_Factory;
import ru.garsario.garsario.feature.tree.ui.RelativesTreeViewModel;
import ru.garsario.garsario.feature.tree.ui.RelativesTreeViewModel_Factory;
import ru.garsario.garsario.feature.users.data.UsersApi;
import ru.garsario.garsario.feature.users.data.UsersModule_ProvideUsersApiFactory;
import ru.garsario.garsario.feature.users.data.UsersRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository_Factory;
import ru.garsario.garsario.feature.voting.data.PollsApi;
import ru.garsario.garsario.feature.voting.data.PollsModule_ProvidePollsApiFactory;
import ru.garsario.garsario.feature.voting.data.PollsRepository;
import ru.garsario.garsario.feature.voting.data.PollsRepository_Factory;
import ru.garsario.garsario.feature.voting.ui.CreatePollViewModel;
import ru.garsario.garsario.feature.voting.ui.CreatePollViewModel_Factory;
import ru.garsario.garsario.feature.voting.ui.PollArchiveViewModel;
import ru.garsario.garsario.feature.voting.ui.PollArchiveViewModel_Factory;
import ru.garsario.garsario.feature.voting.ui.PollDetailsViewModel;
import ru.garsario.garsario.feature.voting.ui.PollDetailsViewModel_Factory;
import ru.garsario.garsario.feature.voting.ui.VotingViewModel;
import ru.garsario.garsario.feature.voting.ui.VotingViewModel_Factory;
import ru.garsario.garsario.ui.wallpaper.AutumnWallpaperViewModel;
import ru.garsario.garsario.ui.wallpaper.AutumnWallpaperViewModel_Factory;
import ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel;
import ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel_Factory;

/**
 * Static entry point only. The private constructor keeps it from being instantiated, and all
 * provider state lives in the nested AppGraphImpl, which callers reach only through builder() or
 * create().
 */
@DaggerGenerated
public final class DaggerAppGraph {
  private DaggerAppGraph() {
  }

  /**
   * Returns a Builder that has nothing to configure, because no module instances are passed in
   * anywhere. builder().build() is therefore the same as create().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Every call constructs a fresh AppGraphImpl, so two calls give two independent graphs. Each
   * graph has its own Retrofit, AuthRepository, SocketService and other singletons. Code that must
   * share state has to keep and reuse one graph.
   */
  public static AppGraph create() {
    return new Builder().build();
  }

  /**
   * The only AppGraph implementation. Its provider fields are non-final and package-private
   * because the initialize steps assign them after the field declarations, in dependency order
   * rather than declaration order. Once the constructor finishes, the shown code never reassigns
   * any of them.
   */
  private static final class AppGraphImpl implements AppGraph {
    private final AppGraphImpl appGraphImpl = this;

    /**
     * Scoped OkHttpClient without the API client's interceptors. Among its consumers are
     * TokenRefresher, SocketService, HttpConnectionProbe, UpdateService, ClientVersionReporter,
     * StoryMediaService, the device-link api and the media client. It is also one of the inputs to
     * the API client factory.
     */
    Provider<OkHttpClient> provideBareClientProvider;
    /**
     * Declared as Provider<TokenStore>, but almost every consumer receives it through a raw cast
     * as Provider<TokenStorage>. AppStartup is the only consumer that takes it uncast. Both views
     * return the same scoped instance.
     */
    Provider<TokenStore> tokenStoreProvider;
    /**
     * Scoped over the TokenStorage view of the token store, so the header it adds and the store
     * the refresher writes to are the same object.
     */
    Provider<AuthHeaderInterceptor> authHeaderInterceptorProvider;
    Provider<SessionEvents> sessionEventsProvider;
    /**
     * Scoped, so the bare-client refresher, TokenAuthenticator and StoryMediaService all share one
     * refresher and whatever in-flight refresh state it keeps.
     */
    Provider<TokenRefresher> tokenRefresherProvider;
    Provider<TokenAuthenticator> tokenAuthenticatorProvider;
    Provider<DiagnosticBuffer> diagnosticBufferProvider;
    Provider<DiagnosticsInterceptor> diagnosticsInterceptorProvider;
    /**
     * The OkHttpClient behind Retrofit, assembled from the bare client plus the auth header
     * interceptor, token authenticator and diagnostics interceptor. The bare, API and media
     * clients are three separate scoped OkHttpClient instances, told apart in this class only by
     * the field that holds them.
     */
    Provider<OkHttpClient> provideApiClientProvider;
    /**
     * Single scoped Retrofit. Each *Api provider in this class is built from it, so all of those
     * interfaces send their requests through the API client and its auth and diagnostics layers.
     */
    Provider<Retrofit> provideRetrofitProvider;
    Provider<AuthApi> provideAuthApiProvider;
    /**
     * Typed as the Provider interface because the constructor first fills it with a
     * DelegateFactory placeholder. The real scoped provider is installed later through
     * setDelegate.
     */
    Provider<AuthRepository> authRepositoryProvider;
    Provider<ChannelHeaders> channelHeadersProvider;
    /**
     * Not wrapped in DoubleCheck. Each get() on it runs the channels module's hook method again
     * over the one scoped ChannelHeaders instance.
     */
    Provider<SessionHooks> headerSessionHookProvider;
    Provider<JsonDiskCache> jsonDiskCacheProvider;
    /**
     * One CoroutineScope shared by every component in this class that takes an application scope,
     * from CallLog to the chat gateway.
     */
    Provider<CoroutineScope> provideApplicationScopeProvider;
    Provider<CallLog> callLogProvider;
    Provider<WebRtcBackend> webRtcBackendProvider;
    Provider<NetWatch> netWatchProvider;
    Provider<AppVisibility> appVisibilityProvider;
    Provider<SocketService> socketServiceProvider;
    /**
     * Unscoped. Each get() creates a new SocketCallSignaling over the single SocketService, so
     * GroupCallEngine and MultiCallEngine can each hold their own signaling object.
     */
    Provider<SocketCallSignaling> socketCallSignalingProvider;
    Provider<DesktopCallAudio> desktopCallAudioProvider;
    Provider<CallSounds> callSoundsProvider;
    Provider<DesktopCallService> desktopCallServiceProvider;
    Provider<DesktopProximity> desktopProximityProvider;
    Provider<DesktopCallPermissions> desktopCallPermissionsProvider;
    Provider<NetWatchCallNet> netWatchCallNetProvider;
    Provider<LocalSettings> localSettingsProvider;
    Provider<LocalCallPrefs> localCallPrefsProvider;
    Provider<AuthCallIdentity> authCallIdentityProvider;
    Provider<ChatsApi> provideChatsApiProvider;
    Provider<AppDatabase> provideDatabaseProvider;
    Provider<ChatsDao> provideChatsDaoProvider;
    Provider<MessagesDao> provideMessagesDaoProvider;
    Provider<PhoneBook> phoneBookProvider;
    Provider<UsersApi> provideUsersApiProvider;
    Provider<PhoneContactAliases> phoneContactAliasesProvider;
    Provider<ContactNames> contactNamesProvider;
    Provider<TargetVisibility> targetVisibilityProvider;
    Provider<ChatListRepository> chatListRepositoryProvider;
    Provider<ChatCallRooms> chatCallRoomsProvider;
    Provider<CallsIceApi> provideIceApiProvider;
    Provider<NavRequests> navRequestsProvider;
    /**
     * Scoped. MultiCallEngine receives it as a provider, and the call screens reach it only
     * through MultiCallEngine.
     */
    Provider<GroupCallEngine> groupCallEngineProvider;
    /**
     * Scoped, and bound in this class under several types: CallEngine for AppStartup,
     * RootViewModel, the call screen and invites, and CallApi for IncomingCalls, the call log, the
     * update prompt, contact actions and the chat gateway. The callEngine() accessor returns the
     * same instance.
     */
    Provider<MultiCallEngine> multiCallEngineProvider;
    Provider<CallSessionHook> callSessionHookProvider;
    Provider<NotificationOwnership> notificationOwnershipProvider;
    Provider<RuntimeApi> apiProvider;
    Provider<ResumableUploader> resumableUploaderProvider;
    Provider<RuntimeDiagnostics> runtimeDiagnosticsProvider;
    Provider<ChatHeaderCache> chatHeaderCacheProvider;
    Provider<OutboxFiles> outboxFilesProvider;
    Provider<UploadProgress> uploadProgressProvider;
    Provider<OkHttpClient> provideMediaClientProvider;
    Provider<ChatPlayerCache> chatPlayerCacheProvider;
    Provider<RemoteVideoFrames> remoteVideoFramesProvider;
    Provider<ChatSentMediaCache> chatSentMediaCacheProvider;
    Provider<ChatOutbox> chatOutboxProvider;
    Provider<ReadStateCache> readStateCacheProvider;
    Provider<FamiliesApi> provideFamiliesApiProvider;
    Provider<FamiliesRepository> familiesRepositoryProvider;
    Provider<ReportedContent> reportedContentProvider;
    /**
     * Provider of the set of eleven SessionHooks that AuthRepository receives. It is built in
     * initialize3, after every element provider exists.
     */
    Provider<Set<SessionHooks>> setOfSessionHooksProvider;
    Provider<VoicePlayer> voicePlayerProvider;
    Provider<MediaFileOpener> mediaFileOpenerProvider;
    Provider<PcVideoRescue> pcVideoRescueProvider;
    Provider<OpenChats> openChatsProvider;
    Provider<AutoDownloadSettings> autoDownloadSettingsProvider;
    Provider<WindowsMediaNetwork> windowsMediaNetworkProvider;
    Provider<MediaAutoDownloader> mediaAutoDownloaderProvider;
    /**
     * Scoped MessagesRepository. It is exposed through messages() and injected into ChatInbox,
     * DesktopNotifications, the gallery holder, the share and chat screens, and more.
     */
    Provider<MessagesRepository> messagesRepositoryProvider;
    Provider<ThemeController> themeControllerProvider;
    Provider<SettingsApi> provideSettingsApiProvider;
    Provider<AppSettingsRepository> appSettingsRepositoryProvider;
    Provider<ThemesApi> provideThemesApiProvider;
    Provider<ThemeRepository> themeRepositoryProvider;
    Provider<UsersRepository> usersRepositoryProvider;
    Provider<ThemeSelector> themeSelectorProvider;
    Provider<DeviceRegistration> deviceRegistrationProvider;
    Provider<RealtimeCoordinator> realtimeCoordinatorProvider;
    Provider<InternetWatch> internetWatchProvider;
    Provider<HttpConnectionProbe> httpConnectionProbeProvider;
    Provider<ConnectivityStatus> connectivityStatusProvider;
    Provider<ChatInbox> chatInboxProvider;
    Provider<YouTubeCardsService> youTubeCardsServiceProvider;
    Provider<StatusesApi> provideStatusesApiProvider;
    Provider<StatusesRepository> statusesRepositoryProvider;
    Provider<StoryMediaService> storyMediaServiceProvider;
    Provider<ChatSounds> chatSoundsProvider;
    Provider<ReadsApi> provideReadsApiProvider;
    Provider<ReadsRepository> readsRepositoryProvider;
    Provider<AppBadge> appBadgeProvider;
    Provider<ShellBadges> shellBadgesProvider;
    Provider<UpdateApi> provideUpdateApiProvider;
    Provider<UpdateService> updateServiceProvider;
    Provider<ClientVersionReporter> clientVersionReporterProvider;
    Provider<DesktopPrefs> desktopPrefsProvider;
    Provider<DesktopNotifications> desktopNotificationsProvider;
    Provider<CallsLogApi> provideCallsLogApiProvider;
    Provider<CallsLogRepository> callsLogRepositoryProvider;
    Provider<IncomingCalls> incomingCallsProvider;
    Provider<WindowsVoiceSession> windowsVoiceSessionProvider;
    Provider<AppStartup> appStartupProvider;
    Provider<AttachViewModel> attachViewModelProvider;
    Provider<RootViewModel> rootViewModelProvider;
    Provider<ContentShareViewModel> contentShareViewModelProvider;
    Provider<HomeTabs> homeTabsProvider;
    Provider<SafetyApi> provideSafetyApiProvider;
    Provider<SafetyRepository> safetyRepositoryProvider;
    Provider<SettingsBadge> settingsBadgeProvider;
    Provider<DesktopShellViewModel> desktopShellViewModelProvider;
    Provider<UpdatePromptViewModel> updatePromptViewModelProvider;
    Provider<AdminApi> provideAdminApiProvider;
    Provider<AdminRepository> adminRepositoryProvider;
    Provider<AdminViewModel> adminViewModelProvider;
    Provider<AnnouncementsApi> provideAnnouncementsApiProvider;
    Provider<AnnouncementsRepository> announcementsRepositoryProvider;
    Provider<ActiveFamily> activeFamilyProvider;
    Provider<AnnouncementsViewModel> announcementsViewModelProvider;
    Provider<EmailRecoveryApi> provideEmailRecoveryProvider;
    Provider<EmailRecoveryRepository> emailRecoveryRepositoryProvider;
    Provider<AuthViewModel> authViewModelProvider;
    Provider<DeviceLinkApi> provideDeviceLinkApiProvider;
    Provider<DeviceLinkRepository> deviceLinkRepositoryProvider;
    Provider<QrLoginViewModel> qrLoginViewModelProvider;
    Provider<CallsLogViewModel> callsLogViewModelProvider;
    Provider<CallCaptureViewModel> callCaptureViewModelProvider;
    Provider<CallNotices> callNoticesProvider;
    Provider<CallNoticesViewModel> callNoticesViewModelProvider;
    Provider<FloatingCallDevicesViewModel> floatingCallDevicesViewModelProvider;
    Provider<InviteHistoryApi> provideInviteHistoryApiProvider;
    Provider<ServerInvitePeopleSource> serverInvitePeopleSourceProvider;
    Provider<InviteViewModel> inviteViewModelProvider;
    Provider<ChannelsApi> channelsApiProvider;
    Provider<FeedApi> provideFeedApiProvider;
    Provider<PostPhotoPrep> postPhotoPrepProvider;
    Provider<ChannelsViewModel> channelsViewModelProvider;
    Provider<BlockedUsersViewModel> blockedUsersViewModelProvider;
    Provider<AdminChatViewModel> adminChatViewModelProvider;
    Provider<ChatRowCall> chatRowCallProvider;
    Provider<ArchivedChatsViewModel> archivedChatsViewModelProvider;
    Provider<ChatScreenApi> provideChatScreenApiProvider;
    Provider<LiveChatPresence> liveChatPresenceProvider;
    Provider<ChatListPresenceViewModel> chatListPresenceViewModelProvider;
    Provider<MissedCallsApi> provideMissedCallsApiProvider;
    Provider<MissedCalls> missedCallsProvider;
    Provider<ChatsListViewModel> chatsListViewModelProvider;
    Provider<ContactAttachmentViewModel> contactAttachmentViewModelProvider;
    Provider<MediaFavorites> mediaFavoritesProvider;
    Provider<GalleryFiles> galleryFilesProvider;
    Provider<GalleryServicesHolder> galleryServicesHolderProvider;
    Provider<NewChatViewModel> newChatViewModelProvider;
    Provider<MessageSearchViewModel> messageSearchViewModelProvider;
    Provider<SubgroupsViewModel> subgroupsViewModelProvider;
    Provider<EventsApi> provideEventsApiProvider;
    Provider<EventsRepository> eventsRepositoryProvider;
    Provider<EventBadges> eventBadgesProvider;
    Provider<CreateEventViewModel> createEventViewModelProvider;
    Provider<EventDetailsViewModel> eventDetailsViewModelProvider;
    Provider<EventsArchiveViewModel> eventsArchiveViewModelProvider;
    Provider<SectionProposals> sectionProposalsProvider;
    Provider<EventsViewModel> eventsViewModelProvider;
    Provider<CreateFamilyViewModel> createFamilyViewModelProvider;
    Provider<FamiliesHubViewModel> familiesHubViewModelProvider;
    Provider<CrestImagePreparer> crestImagePreparerProvider;
    Provider<FamilyDetailViewModel> familyDetailViewModelProvider;
    Provider<FormalTreeApi> provideFormalTreeApiProvider;
    Provider<FormalTreeRepository> formalTreeRepositoryProvider;
    Provider<FamilyModerationViewModel> familyModerationViewModelProvider;
    Provider<FindFamilyViewModel> findFamilyViewModelProvider;
    Provider<FeedRepository> feedRepositoryProvider;
    Provider<CommentsViewModel> commentsViewModelProvider;
    Provider<CreatePostViewModel> createPostViewModelProvider;
    Provider<FeedViewModel> feedViewModelProvider;
    Provider<ChatGamesRepository> chatGamesRepositoryProvider;
    Provider<ChatGamesViewModel> chatGamesViewModelProvider;
    Provider<ModerationApi> provideModerationApiProvider;
    Provider<ModerationRepository> moderationRepositoryProvider;
    Provider<AdminModerationViewModel> adminModerationViewModelProvider;
    Provider<PeoplePresenceViewModel> peoplePresenceViewModelProvider;
    Provider<PeopleViewModel> peopleViewModelProvider;

    Provider<ContactsRepository> contactsRepositoryProvider;

    Provider<ContactActions> contactActionsProvider;

    Provider<ContactsMatchViewModel> contactsMatchViewModelProvider;
    Provider<AvatarUploader> avatarUploaderProvider;
    Provider<EditProfileViewModel> editProfileViewModelProvider;
    Provider<NotificationsSettingsViewModel> notificationsSettingsViewModelProvider;
    Provider<PrivacySettingsViewModel> privacySettingsViewModelProvider;
    Provider<ProfileViewModel> profileViewModelProvider;
    Provider<SecurityViewModel> securityViewModelProvider;
    Provider<UserCardViewModel> userCardViewModelProvider;
    Provider<AdminReportsViewModel> adminReportsViewModelProvider;
    Provider<DeleteAccountViewModel> deleteAccountViewModelProvider;
    Provider<ReportViewModel> reportViewModelProvider;
    Provider<TermsGateViewModel> termsGateViewModelProvider;
    Provider<CallDiagnosticsViewModel> callDiagnosticsViewModelProvider;
    Provider<SettingsViewModel> settingsViewModelProvider;
    Provider<StatusMedia> statusMediaProvider;
    Provider<StatusVideoCompressor> statusVideoCompressorProvider;
    Provider<StatusesViewModel> statusesViewModelProvider;
    Provider<ThemesViewModel> themesViewModelProvider;
    Provider<FormalTreeViewModel> formalTreeViewModelProvider;
    Provider<KinRepository> kinRepositoryProvider;
    Provider<FamilySettingsViewModel> familySettingsViewModelProvider;
    Provider<LivingTreeViewModel> livingTreeViewModelProvider;
    Provider<RelativesTreeViewModel> relativesTreeViewModelProvider;
    Provider<PollsApi> providePollsApiProvider;
    Provider<PollsRepository> pollsRepositoryProvider;
    Provider<CreatePollViewModel> createPollViewModelProvider;
    Provider<PollArchiveViewModel> pollArchiveViewModelProvider;
    Provider<PollDetailsViewModel> pollDetailsViewModelProvider;
    Provider<VotingViewModel> votingViewModelProvider;
    Provider<AutumnWallpaperViewModel> autumnWallpaperViewModelProvider;
    Provider<ChatWallpaperViewModel> chatWallpaperViewModelProvider;
    Provider<CallScreenPresence> callScreenPresenceProvider;
    Provider<MicWatch> micWatchProvider;
    Provider<AppCallPeopleSource> appCallPeopleSourceProvider;
    /**
     * Kept as the concrete factory class, not as a Provider, because it is the input to
     * CallScreenViewModel_Factory_Impl.createFactoryProvider. It is not placed in either map by
     * itself.
     */
    CallScreenViewModel_Factory callScreenViewModelProvider;
    /**
     * The provider stored in the factory map under CallScreenViewModel.Factory.class. A
     * CallScreenViewModel is reached only through this factory, never through the ViewModel map.
     */
    Provider<CallScreenViewModel.Factory> callScreenViewModelFactoryProvider;
    Provider<MentionsLoader> mentionsLoaderProvider;
    Provider<HistoryBoundary> historyBoundaryProvider;
    Provider<TargetMessage> targetMessageProvider;
    Provider<DefaultChatScreenGateway> defaultChatScreenGatewayProvider;
    Provider<ChatQuoteResolver> chatQuoteResolverProvider;
    /**
     * Concrete factory that feeds ChatViewModel_Factory_Impl. Like the call screen, ChatViewModel
     * has no entry in the ViewModel map.
     */
    ChatViewModel_Factory chatViewModelProvider;
    /**
     * The provider stored in the factory map under ChatViewModel.Factory.class.
     */
    Provider<ChatViewModel.Factory> chatViewModelFactoryProvider;
    Provider<ChatInfoApi> provideChatInfoApiProvider;
    Provider<ChatInfoRepository> chatInfoRepositoryProvider;
    Provider<GroupLeaveRepository> groupLeaveRepositoryProvider;
    /**
     * Concrete factory that feeds ChatInfoViewModel_Factory_Impl.
     */
    ChatInfoViewModel_Factory chatInfoViewModelProvider;
    /**
     * The provider stored in the factory map under ChatInfoViewModel.Factory.class.
     */
    Provider<ChatInfoViewModel.Factory> chatInfoViewModelFactoryProvider;

    /**
     * The steps must run in this order, because each one reads provider fields written by earlier
     * steps. A line that reads a field before it has been assigned would capture null into a
     * factory. None of the steps calls get(), so no service object is created during construction.
     * Objects are created lazily on the first accessor or provider get() after the constructor
     * returns, by which point the AuthRepository delegate has been set.
     */
    AppGraphImpl() {


      // Network and auth core first: the bare client, token storage, session events, refresh and
      // authenticator, then the API client and Retrofit. Almost every later step depends on the
      // Retrofit provider.
      initialize();
      initialize2();
      initialize3();
      initialize4();
      initialize5();
      initialize6();
      initialize7();
      initialize8();
      initialize9();
      initialize10();

    }

    /**
     * Called on every viewModels() request, so each call builds a new map. The map values are the
     * same provider fields each time.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Map<Class<?>, javax.inject.Provider<ViewModel>> mapOfClassOfObjectAndProviderOfViewModel() {
      // Presized for the 66 entries put below; adding or removing a ViewModel means changing both
      // the count and the chain. None of these providers is wrapped in DoubleCheck, so each get()
      // on a map value constructs a new ViewModel. The raw Provider casts let a typed provider
      // such as Provider<AuthViewModel> go in as a Provider<ViewModel>.
      return MapBuilder.<Class<?>, javax.inject.Provider<ViewModel>>newMapBuilder(66).put(AttachViewModel.class, ((Provider) attachViewModelProvider)).put(RootViewModel.class, ((Provider) rootViewModelProvider)).put(ContentShareViewModel.class, ((Provider) contentShareViewModelProvider)).put(DesktopShellViewModel.class, ((Provider) desktopShellViewModelProvider)).put(UpdatePromptViewModel.class, ((Provider) updatePromptViewModelProvider)).put(AdminViewModel.class, ((Provider) adminViewModelProvider)).put(AnnouncementsViewModel.class, ((Provider) announcementsViewModelProvider)).put(AuthViewModel.class, ((Provider) authViewModelProvider)).put(QrLoginViewModel.class, ((Provider) qrLoginViewModelProvider)).put(CallsLogViewModel.class, ((Provider) callsLogViewModelProvider)).put(CallCaptureViewModel.class, ((Provider) callCaptureViewModelProvider)).put(CallNoticesViewModel.class, ((Provider) callNoticesViewModelProvider)).put(FloatingCallDevicesViewModel.class, ((Provider) floatingCallDevicesViewModelProvider)).put(InviteViewModel.class, ((Provider) inviteViewModelProvider)).put(ChannelsViewModel.class, ((Provider) channelsViewModelProvider)).put(BlockedUsersViewModel.class, ((Provider) blockedUsersViewModelProvider)).put(AdminChatViewModel.class, ((Provider) adminChatViewModelProvider)).put(ArchivedChatsViewModel.class, ((Provider) archivedChatsViewModelProvider)).put(ChatListPresenceViewModel.class, ((Provider) chatListPresenceViewModelProvider)).put(ChatsListViewModel.class, ((Provider) chatsListViewModelProvider)).put(ContactAttachmentViewModel.class, ((Provider) contactAttachmentViewModelProvider)).put(GalleryServicesHolder.class, ((Provider) galleryServicesHolderProvider)).put(NewChatViewModel.class, ((Provider) newChatViewModelProvider)).put(MessageSearchViewModel.class, ((Provider) messageSearchViewModelProvider)).put(SubgroupsViewModel.class, ((Provider) subgroupsViewModelProvider)).put(CreateEventViewModel.class, ((Provider) createEventViewModelProvider)).put(EventDetailsViewModel.class, ((Provider) eventDetailsViewModelProvider)).put(EventsArchiveViewModel.class, ((Provider) eventsArchiveViewModelProvider)).put(EventsViewModel.class, ((Provider) eventsViewModelProvider)).put(CreateFamilyViewModel.class, ((Provider) createFamilyViewModelProvider)).put(FamiliesHubViewModel.class, ((Provider) familiesHubViewModelProvider)).put(FamilyDetailViewModel.class, ((Provider) familyDetailViewModelProvider)).put(FamilyModerationViewModel.class, ((Provider) familyModerationViewModelProvider)).put(FindFamilyViewModel.class, ((Provider) findFamilyViewModelProvider)).put(CommentsViewModel.class, ((Provider) commentsViewModelProvider)).put(CreatePostViewModel.class, ((Provider) createPostViewModelProvider)).put(FeedViewModel.class, ((Provider) feedViewModelProvider)).put(ChatGamesViewModel.class, ((Provider) chatGamesViewModelProvider)).put(AdminModerationViewModel.class, ((Provider) adminModerationViewModelProvider)).put(PeoplePresenceViewModel.class, ((Provider) peoplePresenceViewModelProvider)).put(PeopleViewModel.class, ((Provider) peopleViewModelProvider)).put(ContactsMatchViewModel.class, ((Provider) contactsMatchViewModelProvider)).put(EditProfileViewModel.class, ((Provider) editProfileViewModelProvider)).put(NotificationsSettingsViewModel.class, ((Provider) notificationsSettingsViewModelProvider)).put(PrivacySettingsViewModel.class, ((Provider) privacySettingsViewModelProvider)).put(ProfileViewModel.class, ((Provider) profileViewModelProvider)).put(SecurityViewModel.class, ((Provider) securityViewModelProvider)).put(UserCardViewModel.class, ((Provider) userCardViewModelProvider)).put(AdminReportsViewModel.class, ((Provider) adminReportsViewModelProvider)).put(DeleteAccountViewModel.class, ((Provider) deleteAccountViewModelProvider)).put(ReportViewModel.class, ((Provider) reportViewModelProvider)).put(TermsGateViewModel.class, ((Provider) termsGateViewModelProvider)).put(CallDiagnosticsViewModel.class, ((Provider) callDiagnosticsViewModelProvider)).put(SettingsViewModel.class, ((Provider) settingsViewModelProvider)).put(StatusesViewModel.class, ((Provider) statusesViewModelProvider)).put(ThemesViewModel.class, ((Provider) themesViewModelProvider)).put(FormalTreeViewModel.class, ((Provider) formalTreeViewModelProvider)).put(FamilySettingsViewModel.class, ((Provider) familySettingsViewModelProvider)).put(LivingTreeViewModel.class, ((Provider) livingTreeViewModelProvider)).put(RelativesTreeViewModel.class, ((Provider) relativesTreeViewModelProvider)).put(CreatePollViewModel.class, ((Provider) createPollViewModelProvider)).put(PollArchiveViewModel.class, ((Provider) pollArchiveViewModelProvider)).put(PollDetailsViewModel.class, ((Provider) pollDetailsViewModelProvider)).put(VotingViewModel.class, ((Provider) votingViewModelProvider)).put(AutumnWallpaperViewModel.class, ((Provider) autumnWallpaperViewModelProvider)).put(ChatWallpaperViewModel.class, ((Provider) chatWallpaperViewModelProvider)).build();
    }

    /**
     * Map of the three factory providers keyed by their Factory interface class. Like the
     * ViewModel map, it is rebuilt on each call.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Map<Class<?>, javax.inject.Provider<Object>> mapOfClassOfObjectAndProviderOfObject() {
      // Exactly three entries, matching the presize of 3. Each value is the provider that the
      // matching _Factory_Impl.createFactoryProvider returned.
      return MapBuilder.<Class<?>, javax.inject.Provider<Object>>newMapBuilder(3).put(CallScreenViewModel.Factory.class, ((Provider) callScreenViewModelFactoryProvider)).put(ChatViewModel.Factory.class, ((Provider) chatViewModelFactoryProvider)).put(ChatInfoViewModel.Factory.class, ((Provider) chatInfoViewModelFactoryProvider)).build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize(
        ) {
      // DoubleCheck.provider wraps a factory so that the first get() builds the object and every
      // later get() returns that cached object. Lines without the wrapper produce a new object per
      // get().
      this.provideBareClientProvider = DoubleCheck.provider(NetworkModule_ProvideBareClientFactory.create());
      this.tokenStoreProvider = DoubleCheck.provider(TokenStore_Factory.create());
      // Java generics are invariant, so a Provider<TokenStore> cannot be passed where a
      // Provider<TokenStorage> is expected even when the types are related. Casting through the
      // raw Provider type gets past the compiler, and the object returned at runtime is still the
      // one scoped TokenStore.
      this.authHeaderInterceptorProvider = DoubleCheck.provider(AuthHeaderInterceptor_Factory.create((Provider<TokenStorage>) (Provider) tokenStoreProvider));
      this.sessionEventsProvider = DoubleCheck.provider(SessionEvents_Factory.create());
      // The refresher is given the bare client, not the API client. The API client itself depends
      // on this refresher through TokenAuthenticator, so giving the refresher the API client would
      // form a cycle. The api-prefix factory is created fresh here and again for Retrofit, and
      // each one calls the module method on its own.
      this.tokenRefresherProvider = DoubleCheck.provider(TokenRefresher_Factory.create((Provider<TokenStorage>) (Provider) tokenStoreProvider, sessionEventsProvider, provideBareClientProvider, NetworkModule_ProvideApiPrefixFactory.create()));
      this.tokenAuthenticatorProvider = DoubleCheck.provider(TokenAuthenticator_Factory.create(tokenRefresherProvider));
      this.diagnosticBufferProvider = DoubleCheck.provider(DiagnosticBuffer_Factory.create());
      this.diagnosticsInterceptorProvider = DoubleCheck.provider(DiagnosticsInterceptor_Factory.create(diagnosticBufferProvider));
      // Takes four inputs: the bare client as the base, plus the header interceptor, authenticator
      // and diagnostics interceptor. All four providers are scoped, so the API client reuses the
      // same interceptor objects that any other consumer of these fields receives.
      this.provideApiClientProvider = DoubleCheck.provider(NetworkModule_ProvideApiClientFactory.create(provideBareClientProvider, authHeaderInterceptorProvider, tokenAuthenticatorProvider, diagnosticsInterceptorProvider));
      this.provideRetrofitProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitFactory.create(provideApiClientProvider, NetworkModule_ProvideApiPrefixFactory.create()));
      this.provideAuthApiProvider = DoubleCheck.provider(AuthModule_Companion_ProvideAuthApiFactory.create(provideRetrofitProvider));
      // Placeholder that breaks a cycle. AuthRepository needs the SessionHooks set, and several
      // set members, such as ChannelHeaders, JsonDiskCache and ChatOutbox, need AuthRepository.
      // Every provider created before initialize3 captures this placeholder. A get() on it before
      // setDelegate runs throws IllegalStateException.
      this.authRepositoryProvider = new DelegateFactory<>();
      this.channelHeadersProvider = DoubleCheck.provider(ChannelHeaders_Factory.create(authRepositoryProvider));
      // Lives outside DoubleCheck, so each time the SessionHooks set is assembled this factory
      // calls the module method again over the same ChannelHeaders.
      this.headerSessionHookProvider = ChannelsModule_HeaderSessionHookFactory.create(channelHeadersProvider);
      // JsonDiskCache is both a SessionHooks member and a consumer of AuthRepository. It is one of
      // the edges that forces the DelegateFactory above.
      this.jsonDiskCacheProvider = DoubleCheck.provider(JsonDiskCache_Factory.create(authRepositoryProvider));
      this.provideApplicationScopeProvider = DoubleCheck.provider(CoroutinesModule_ProvideApplicationScopeFactory.create());
      // The IO-dispatcher factory is created fresh each time it is used across the steps. It is
      // never wrapped in DoubleCheck, so every consumer gets the dispatcher straight from the
      // module method.
      this.callLogProvider = DoubleCheck.provider(CallLog_Factory.create(provideApplicationScopeProvider, CoroutinesModule_ProvideIoDispatcherFactory.create()));
      // WebRtcBackend is scoped and bound three ways: as RtcBackend for GroupCallEngine, and as
      // CallDevices for the floating devices and call screen ViewModels. All three receive the
      // same object, which DesktopCallAudio also wraps.
      this.webRtcBackendProvider = DoubleCheck.provider(WebRtcBackend_Factory.create(callLogProvider));
      this.netWatchProvider = DoubleCheck.provider(NetWatch_Factory.create());
      this.appVisibilityProvider = DoubleCheck.provider(AppVisibility_Factory.create());
      // SocketService takes the bare client, the token storage view, NetWatch, AppVisibility and
      // the application scope. It does not go through the API client, so socket traffic skips the
      // header interceptor and the authenticator.
      this.socketServiceProvider = DoubleCheck.provider(SocketService_Factory.create(provideBareClientProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, netWatchProvider, appVisibilityProvider, provideApplicationScopeProvider));
      this.socketCallSignalingProvider = SocketCallSignaling_Factory.create(socketServiceProvider);
      this.desktopCallAudioProvider = DoubleCheck.provider(DesktopCallAudio_Factory.create(webRtcBackendProvider));
      this.callSoundsProvider = DoubleCheck.provider(CallSounds_Factory.create());
      // The desktop call service, proximity and permissions objects are scoped, with no inputs.
      // GroupCallEngine receives them below under its platform-neutral interfaces.
      this.desktopCallServiceProvider = DoubleCheck.provider(DesktopCallService_Factory.create());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize2(
        ) {
      this.desktopProximityProvider = DoubleCheck.provider(DesktopProximity_Factory.create());
      this.desktopCallPermissionsProvider = DoubleCheck.provider(DesktopCallPermissions_Factory.create());
      // Unscoped adapter over the scoped NetWatch. Each get() wraps the same watcher in a new
      // NetWatchCallNet.
      this.netWatchCallNetProvider = NetWatchCallNet_Factory.create(netWatchProvider);
      this.localSettingsProvider = DoubleCheck.provider(LocalSettings_Factory.create(provideApplicationScopeProvider));
      // Unscoped. Each get() creates a LocalCallPrefs over the one scoped LocalSettings, so all
      // instances read the same stored settings.
      this.localCallPrefsProvider = LocalCallPrefs_Factory.create(localSettingsProvider);
      // Unscoped and built over the AuthRepository placeholder. Capturing the placeholder at this
      // point works because nothing calls get() until the constructor has finished and setDelegate
      // has run.
      this.authCallIdentityProvider = AuthCallIdentity_Factory.create(authRepositoryProvider);
      this.provideChatsApiProvider = DoubleCheck.provider(ChatsModule_ProvideChatsApiFactory.create(provideRetrofitProvider));
      // The database factory takes the token storage view as an input, so the scoped AppDatabase
      // is built from whatever the token store holds when it is first requested.
      this.provideDatabaseProvider = DoubleCheck.provider(DatabaseModule_ProvideDatabaseFactory.create((Provider<TokenStorage>) (Provider) tokenStoreProvider));
      // The DAO providers are unscoped over the scoped database. Each get() asks the module for a
      // DAO again, and every DAO comes from the same AppDatabase.
      this.provideChatsDaoProvider = DatabaseModule_ProvideChatsDaoFactory.create(provideDatabaseProvider);
      this.provideMessagesDaoProvider = DatabaseModule_ProvideMessagesDaoFactory.create(provideDatabaseProvider);
      this.phoneBookProvider = DoubleCheck.provider(PhoneBook_Factory.create());
      this.provideUsersApiProvider = DoubleCheck.provider(UsersModule_ProvideUsersApiFactory.create(provideRetrofitProvider));
      this.phoneContactAliasesProvider = DoubleCheck.provider(PhoneContactAliases_Factory.create(provideRetrofitProvider, authRepositoryProvider, jsonDiskCacheProvider));
      this.contactNamesProvider = DoubleCheck.provider(ContactNames_Factory.create(phoneBookProvider, provideUsersApiProvider, jsonDiskCacheProvider, phoneContactAliasesProvider));
      this.targetVisibilityProvider = DoubleCheck.provider(TargetVisibility_Factory.create((Provider<TokenStorage>) (Provider) tokenStoreProvider));
      // Scoped hub with nine inputs: chats api, both DAOs, contact names, target visibility,
      // socket, scope, token storage and the database itself. Most chat, call and badge components
      // below depend on this single instance.
      this.chatListRepositoryProvider = DoubleCheck.provider(ChatListRepository_Factory.create(provideChatsApiProvider, provideChatsDaoProvider, provideMessagesDaoProvider, contactNamesProvider, targetVisibilityProvider, socketServiceProvider, provideApplicationScopeProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, provideDatabaseProvider));
      // Unscoped. Each get() creates a ChatCallRooms over the single ChatListRepository.
      this.chatCallRoomsProvider = ChatCallRooms_Factory.create(chatListRepositoryProvider);
      this.provideIceApiProvider = DoubleCheck.provider(CallApiModule_Companion_ProvideIceApiFactory.create(provideRetrofitProvider));
      this.navRequestsProvider = DoubleCheck.provider(NavRequests_Factory.create());
      // Eleven inputs are cast to engine interfaces, from RtcBackend through CallRoomInfo, which
      // binds the desktop implementations to platform-neutral types. The rest are the ICE api, nav
      // requests, the call log, a fresh clock factory, the scope and a fresh call-dispatcher
      // factory. To swap a platform piece, change which provider is passed in the matching cast.
      this.groupCallEngineProvider = DoubleCheck.provider(GroupCallEngine_Factory.create((Provider<RtcBackend>) (Provider) webRtcBackendProvider, (Provider<CallSignaling>) (Provider) socketCallSignalingProvider, (Provider<CallAudioControl>) (Provider) desktopCallAudioProvider, (Provider<CallSoundControl>) (Provider) callSoundsProvider, (Provider<CallServiceControl>) (Provider) desktopCallServiceProvider, (Provider<ProximityControl>) (Provider) desktopProximityProvider, (Provider<CallPermissionsGate>) (Provider) desktopCallPermissionsProvider, (Provider<CallNetSource>) (Provider) netWatchCallNetProvider, (Provider<CallPrefs>) (Provider) localCallPrefsProvider, (Provider<CallIdentity>) (Provider) authCallIdentityProvider, (Provider<CallRoomInfo>) (Provider) chatCallRoomsProvider, provideIceApiProvider, navRequestsProvider, callLogProvider, CallApiModule_Companion_ProvideClockFactory.create(), provideApplicationScopeProvider, CallApiModule_Companion_ProvideCallDispatcherFactory.create()));
      // Scoped and wrapped around GroupCallEngine's provider. It receives its own unscoped
      // SocketCallSignaling, distinct from the one the group engine gets, and a call-dispatcher
      // factory created separately from the one passed to the group engine.
      this.multiCallEngineProvider = DoubleCheck.provider(MultiCallEngine_Factory.create(groupCallEngineProvider, (Provider<CallSignaling>) (Provider) socketCallSignalingProvider, provideApplicationScopeProvider, CallApiModule_Companion_ProvideCallDispatcherFactory.create()));
      // Scoped over MultiCallEngine. CallSessionHook is one of the eleven SessionHooks, so
      // AuthRepository's hook set reaches the call engine through it.
      this.callSessionHookProvider = DoubleCheck.provider(CallSessionHook_Factory.create(multiCallEngineProvider));
      this.notificationOwnershipProvider = DoubleCheck.provider(NotificationOwnership_Factory.create());
      // RuntimeApi, built from Retrofit and kept in a field named apiProvider. ResumableUploader
      // and RuntimeDiagnostics share it.
      this.apiProvider = DoubleCheck.provider(RuntimeModule_ApiFactory.create(provideRetrofitProvider));
      // Scoped uploader built from the runtime api, the AuthRepository placeholder, the diagnostic
      // buffer and token storage. It is also a SessionHooks member and an input to ChatOutbox,
      // StatusesRepository, FeedRepository and ChannelsViewModel.
      this.resumableUploaderProvider = DoubleCheck.provider(ResumableUploader_Factory.create(apiProvider, authRepositoryProvider, diagnosticBufferProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize3(
        ) {
      // Also a SessionHooks member, sharing the runtime api and diagnostic buffer with
      // ResumableUploader.
      this.runtimeDiagnosticsProvider = DoubleCheck.provider(RuntimeDiagnostics_Factory.create(apiProvider, diagnosticBufferProvider, authRepositoryProvider, provideApplicationScopeProvider));
      // Scoped cache built from token storage, AuthRepository and TargetVisibility; ReadStateCache
      // has the same three inputs. Both are SessionHooks members and both feed the chat gateway.
      this.chatHeaderCacheProvider = DoubleCheck.provider(ChatHeaderCache_Factory.create((Provider<TokenStorage>) (Provider) tokenStoreProvider, authRepositoryProvider, targetVisibilityProvider));
      this.outboxFilesProvider = DoubleCheck.provider(OutboxFiles_Factory.create());
      this.uploadProgressProvider = DoubleCheck.provider(UploadProgress_Factory.create());
      // The media OkHttpClient is derived from the bare client, not the API client. Media
      // downloads through it get none of the API client's interceptors or authenticator.
      this.provideMediaClientProvider = DoubleCheck.provider(NetworkModule_ProvideMediaClientFactory.create(provideBareClientProvider));
      // Scoped player cache on the media client. The voice player, file opener, video rescue,
      // remote frames, sent-media cache, gallery files and auto-downloader all share it.
      this.chatPlayerCacheProvider = DoubleCheck.provider(ChatPlayerCache_Factory.create(provideMediaClientProvider));
      this.remoteVideoFramesProvider = DoubleCheck.provider(RemoteVideoFrames_Factory.create(chatPlayerCacheProvider));
      // Scoped ChatSentMediaCache. ChatOutbox receives it as a SentMediaCache through a raw cast,
      // so the outbox and the player cache work on the same object.
      this.chatSentMediaCacheProvider = DoubleCheck.provider(ChatSentMediaCache_Factory.create(chatPlayerCacheProvider, remoteVideoFramesProvider));
      // Scoped outbox with twelve inputs, ranging from the chats api and database through upload
      // progress, the resumable uploader and the socket. It is also a SessionHooks member, and the
      // share, call-capture, games, statuses and chat-gateway code all post through it.
      this.chatOutboxProvider = DoubleCheck.provider(ChatOutbox_Factory.create(provideChatsApiProvider, provideDatabaseProvider, provideMessagesDaoProvider, chatListRepositoryProvider, outboxFilesProvider, uploadProgressProvider, (Provider<SentMediaCache>) (Provider) chatSentMediaCacheProvider, resumableUploaderProvider, authRepositoryProvider, socketServiceProvider, provideApplicationScopeProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider));
      this.readStateCacheProvider = DoubleCheck.provider(ReadStateCache_Factory.create((Provider<TokenStorage>) (Provider) tokenStoreProvider, authRepositoryProvider, targetVisibilityProvider));
      this.provideFamiliesApiProvider = DoubleCheck.provider(FamiliesModule_ProvideFamiliesApiFactory.create(provideRetrofitProvider));
      // Scoped families repository built from its api, the socket, the scope, the disk cache and
      // token storage. It is the last SessionHooks member assigned before the set is built, apart
      // from ReportedContent on the next line.
      this.familiesRepositoryProvider = DoubleCheck.provider(FamiliesRepository_Factory.create(provideFamiliesApiProvider, socketServiceProvider, provideApplicationScopeProvider, jsonDiskCacheProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider));
      this.reportedContentProvider = DoubleCheck.provider(ReportedContent_Factory.create());
      // Must come after every one of the eleven set-element providers has been assigned. Building
      // the set earlier would capture null fields in place of those providers.
      this.setOfSessionHooksProvider = setOfSessionHooksBuilder();
      // Closes the cycle. From here on, get() on the placeholder forwards to a scoped
      // AuthRepository built from the auth api, token storage, session events, the hook set and
      // the scope. DelegateFactory.setDelegate throws IllegalStateException if it is called a
      // second time on the same placeholder.
      DelegateFactory.setDelegate(authRepositoryProvider, DoubleCheck.provider(AuthRepository_Factory.create(provideAuthApiProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, sessionEventsProvider, setOfSessionHooksProvider, provideApplicationScopeProvider)));
      // Voice player, file opener and video rescue are scoped and each is built over the one
      // player cache. The graph exposes them as voicePlayer(), fileOpener() and videoRescue().
      this.voicePlayerProvider = DoubleCheck.provider(VoicePlayer_Factory.create(chatPlayerCacheProvider));
      this.mediaFileOpenerProvider = DoubleCheck.provider(MediaFileOpener_Factory.create(provideMediaClientProvider, chatPlayerCacheProvider));
      this.pcVideoRescueProvider = DoubleCheck.provider(PcVideoRescue_Factory.create(chatPlayerCacheProvider));
      // Scoped OpenChats, shared by MessagesRepository, ChatInbox and the chat gateway.
      this.openChatsProvider = DoubleCheck.provider(OpenChats_Factory.create());
      this.autoDownloadSettingsProvider = DoubleCheck.provider(AutoDownloadSettings_Factory.create());
      this.windowsMediaNetworkProvider = DoubleCheck.provider(WindowsMediaNetwork_Factory.create());
      // MediaAutoDownloader is scoped and also injected into MessagesRepository, so
      // auto-download and message loading share one downloader.
      this.mediaAutoDownloaderProvider = DoubleCheck.provider(MediaAutoDownloader_Factory.create(autoDownloadSettingsProvider, windowsMediaNetworkProvider, chatPlayerCacheProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, authRepositoryProvider, chatListRepositoryProvider, targetVisibilityProvider, socketServiceProvider, provideApplicationScopeProvider));
      // Scoped repository with eleven inputs. The auto-downloader it receives is the same instance
      // that autoMedia() returns.
      this.messagesRepositoryProvider = DoubleCheck.provider(MessagesRepository_Factory.create(provideChatsApiProvider, provideDatabaseProvider, provideMessagesDaoProvider, chatListRepositoryProvider, openChatsProvider, diagnosticBufferProvider, targetVisibilityProvider, socketServiceProvider, authRepositoryProvider, provideApplicationScopeProvider, mediaAutoDownloaderProvider));
      // Scoped ThemeController over LocalSettings and the scope. It is exposed as themes() and
      // used by theme, realtime, startup, root and settings code.
      this.themeControllerProvider = DoubleCheck.provider(ThemeController_Factory.create(localSettingsProvider, provideApplicationScopeProvider));
      this.provideSettingsApiProvider = DoubleCheck.provider(SettingsModule_ProvideSettingsApiFactory.create(provideRetrofitProvider));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize4(
        ) {
      // Scoped settings repository built from the settings api, the scope and the disk cache, and
      // exposed as settings().
      this.appSettingsRepositoryProvider = DoubleCheck.provider(AppSettingsRepository_Factory.create(provideSettingsApiProvider, provideApplicationScopeProvider, jsonDiskCacheProvider));
      this.provideThemesApiProvider = DoubleCheck.provider(ThemesModule_ProvideThemesApiFactory.create(provideRetrofitProvider));
      this.themeRepositoryProvider = DoubleCheck.provider(ThemeRepository_Factory.create(provideThemesApiProvider, themeControllerProvider, jsonDiskCacheProvider));
      this.usersRepositoryProvider = DoubleCheck.provider(UsersRepository_Factory.create(provideUsersApiProvider, authRepositoryProvider, jsonDiskCacheProvider));
      // Scoped selector with six inputs: theme repository, controller, AuthRepository,
      // UsersRepository, LocalSettings and scope. The profile and themes ViewModels share this
      // instance with RealtimeCoordinator.
      this.themeSelectorProvider = DoubleCheck.provider(ThemeSelector_Factory.create(themeRepositoryProvider, themeControllerProvider, authRepositoryProvider, usersRepositoryProvider, localSettingsProvider, provideApplicationScopeProvider));
      this.deviceRegistrationProvider = DoubleCheck.provider(DeviceRegistration_Factory.create());
      // Scoped coordinator with ten inputs, combining AuthRepository, token storage, the socket,
      // the theme trio, app settings, device registration, visibility and the scope.
      this.realtimeCoordinatorProvider = DoubleCheck.provider(RealtimeCoordinator_Factory.create(authRepositoryProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, socketServiceProvider, themeControllerProvider, themeRepositoryProvider, themeSelectorProvider, appSettingsRepositoryProvider, deviceRegistrationProvider, appVisibilityProvider, provideApplicationScopeProvider));
      this.internetWatchProvider = DoubleCheck.provider(InternetWatch_Factory.create());
      this.httpConnectionProbeProvider = DoubleCheck.provider(HttpConnectionProbe_Factory.create(provideBareClientProvider));
      // ConnectivityStatus receives the SocketService as a SocketConnectionState through a raw
      // cast, together with NetWatch, InternetWatch and the HTTP probe, which runs on the bare
      // client.
      this.connectivityStatusProvider = DoubleCheck.provider(ConnectivityStatus_Factory.create(netWatchProvider, internetWatchProvider, (Provider<SocketConnectionState>) (Provider) socketServiceProvider, httpConnectionProbeProvider, provideApplicationScopeProvider));
      // Scoped inbox with ten inputs, including MessagesRepository, ChatListRepository,
      // ConnectivityStatus and OpenChats.
      this.chatInboxProvider = DoubleCheck.provider(ChatInbox_Factory.create(messagesRepositoryProvider, chatListRepositoryProvider, authRepositoryProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, appVisibilityProvider, targetVisibilityProvider, socketServiceProvider, connectivityStatusProvider, openChatsProvider, provideApplicationScopeProvider));
      this.youTubeCardsServiceProvider = DoubleCheck.provider(YouTubeCardsService_Factory.create(authRepositoryProvider, provideApplicationScopeProvider));
      this.provideStatusesApiProvider = DoubleCheck.provider(StatusesModule_ProvideStatusesApiFactory.create(provideRetrofitProvider));
      this.statusesRepositoryProvider = DoubleCheck.provider(StatusesRepository_Factory.create(provideStatusesApiProvider, jsonDiskCacheProvider, resumableUploaderProvider));
      // StoryMediaService takes the bare client and the TokenRefresher directly, alongside token
      // storage and StatusesRepository, instead of going through Retrofit.
      this.storyMediaServiceProvider = DoubleCheck.provider(StoryMediaService_Factory.create(provideBareClientProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, authRepositoryProvider, tokenRefresherProvider, statusesRepositoryProvider, provideApplicationScopeProvider));
      this.chatSoundsProvider = DoubleCheck.provider(ChatSounds_Factory.create());
      this.provideReadsApiProvider = DoubleCheck.provider(ReadsModule_ProvideReadsApiFactory.create(provideRetrofitProvider));
      this.readsRepositoryProvider = DoubleCheck.provider(ReadsRepository_Factory.create(provideReadsApiProvider, jsonDiskCacheProvider));
      this.appBadgeProvider = DoubleCheck.provider(AppBadge_Factory.create());
      // Scoped shell badges over the chat list, reads repository, AuthRepository, AppBadge,
      // visibility and scope. The same AppBadge is what appBadge() returns.
      this.shellBadgesProvider = DoubleCheck.provider(ShellBadges_Factory.create(chatListRepositoryProvider, readsRepositoryProvider, authRepositoryProvider, appBadgeProvider, appVisibilityProvider, provideApplicationScopeProvider));
      this.provideUpdateApiProvider = DoubleCheck.provider(UpdateModule_ProvideUpdateApiFactory.create(provideRetrofitProvider));
      // UpdateService uses both the update api, which goes through Retrofit, and the bare client.
      // The prompt ViewModel, SettingsBadge and SettingsViewModel share this scoped instance.
      this.updateServiceProvider = DoubleCheck.provider(UpdateService_Factory.create(provideUpdateApiProvider, provideBareClientProvider, provideApplicationScopeProvider));
      this.clientVersionReporterProvider = DoubleCheck.provider(ClientVersionReporter_Factory.create(authRepositoryProvider, appVisibilityProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, provideBareClientProvider, provideApplicationScopeProvider));
      this.desktopPrefsProvider = DoubleCheck.provider(DesktopPrefs_Factory.create());
      // Scoped desktop notifications with nine inputs. IncomingCalls and CallNotices are built on
      // this instance below.
      this.desktopNotificationsProvider = DoubleCheck.provider(DesktopNotifications_Factory.create(socketServiceProvider, authRepositoryProvider, chatListRepositoryProvider, desktopPrefsProvider, chatSoundsProvider, notificationOwnershipProvider, contactNamesProvider, messagesRepositoryProvider, provideApplicationScopeProvider));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize5(
        ) {
      // Call-log api and repository are scoped; the repository caches through JsonDiskCache on the
      // application scope.
      this.provideCallsLogApiProvider = DoubleCheck.provider(CallsLogModule_ProvideCallsLogApiFactory.create(provideRetrofitProvider));
      this.callsLogRepositoryProvider = DoubleCheck.provider(CallsLogRepository_Factory.create(provideCallsLogApiProvider, provideApplicationScopeProvider, jsonDiskCacheProvider));
      // Scoped IncomingCalls that reaches the call engine as CallApi through a raw cast. Its other
      // inputs are the socket, chat list, contact names, call sounds, desktop notifications,
      // call-log repository and CallLog.
      this.incomingCallsProvider = DoubleCheck.provider(IncomingCalls_Factory.create((Provider<CallApi>) (Provider) multiCallEngineProvider, authRepositoryProvider, socketServiceProvider, chatListRepositoryProvider, contactNamesProvider, callSoundsProvider, desktopNotificationsProvider, callsLogRepositoryProvider, callLogProvider, provideApplicationScopeProvider));
      this.windowsVoiceSessionProvider = DoubleCheck.provider(WindowsVoiceSession_Factory.create(voicePlayerProvider, provideApplicationScopeProvider));
      // Scoped AppStartup with thirty-one inputs, the widest fan-in in the graph. It is the only
      // consumer that takes tokenStoreProvider without a cast, and it reaches the call engine as
      // CallEngine. startup() returns the same instance on every call.
      this.appStartupProvider = DoubleCheck.provider(AppStartup_Factory.create(themeControllerProvider, appSettingsRepositoryProvider, authRepositoryProvider, realtimeCoordinatorProvider, chatInboxProvider, chatListRepositoryProvider, chatHeaderCacheProvider, readStateCacheProvider, connectivityStatusProvider, appVisibilityProvider, tokenStoreProvider, youTubeCardsServiceProvider, storyMediaServiceProvider, statusesRepositoryProvider, localSettingsProvider, chatSoundsProvider, shellBadgesProvider, updateServiceProvider, clientVersionReporterProvider, desktopNotificationsProvider, webRtcBackendProvider, incomingCallsProvider, (Provider<CallEngine>) (Provider) multiCallEngineProvider, contactNamesProvider, voicePlayerProvider, windowsVoiceSessionProvider, runtimeDiagnosticsProvider, resumableUploaderProvider, notificationOwnershipProvider, mediaAutoDownloaderProvider, provideApplicationScopeProvider));
      // Unscoped ViewModel. The MediaPrepFiles factory is created fresh here and again for
      // ContactAttachmentViewModel, and neither is wrapped in DoubleCheck.
      this.attachViewModelProvider = AttachViewModel_Factory.create(outboxFilesProvider, MediaPrepFiles_Factory.create(), authRepositoryProvider);
      // RootViewModel combines theme, local settings, AuthRepository, connectivity and the call
      // engine, reached as CallEngine.
      this.rootViewModelProvider = RootViewModel_Factory.create(themeControllerProvider, localSettingsProvider, authRepositoryProvider, connectivityStatusProvider, (Provider<CallEngine>) (Provider) multiCallEngineProvider);
      this.contentShareViewModelProvider = ContentShareViewModel_Factory.create(chatListRepositoryProvider, contactNamesProvider, chatOutboxProvider, authRepositoryProvider, messagesRepositoryProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, appVisibilityProvider, targetVisibilityProvider);
      // Scoped HomeTabs, shared by the desktop shell, chat list presence, chats list, people
      // presence, profile and statuses ViewModels. A tab change made through one of them is
      // visible to the others.
      this.homeTabsProvider = DoubleCheck.provider(HomeTabs_Factory.create());
      this.provideSafetyApiProvider = DoubleCheck.provider(SafetyModule_ProvideSafetyApiFactory.create(provideRetrofitProvider));
      // Scoped safety repository that uses both the safety api and the auth api. The reports,
      // delete-account, report, terms and settings screens plus SettingsBadge share it.
      this.safetyRepositoryProvider = DoubleCheck.provider(SafetyRepository_Factory.create(provideSafetyApiProvider, provideAuthApiProvider, authRepositoryProvider, reportedContentProvider, socketServiceProvider, provideApplicationScopeProvider));
      this.settingsBadgeProvider = DoubleCheck.provider(SettingsBadge_Factory.create(chatListRepositoryProvider, authRepositoryProvider, updateServiceProvider, safetyRepositoryProvider, provideApplicationScopeProvider));
      this.desktopShellViewModelProvider = DesktopShellViewModel_Factory.create(homeTabsProvider, chatListRepositoryProvider, shellBadgesProvider, settingsBadgeProvider, navRequestsProvider);
      // The update prompt reaches the call engine as CallApi.
      this.updatePromptViewModelProvider = UpdatePromptViewModel_Factory.create(updateServiceProvider, (Provider<CallApi>) (Provider) multiCallEngineProvider);
      this.provideAdminApiProvider = DoubleCheck.provider(AdminModule_ProvideAdminApiFactory.create(provideRetrofitProvider));
      this.adminRepositoryProvider = DoubleCheck.provider(AdminRepository_Factory.create(provideAdminApiProvider));
      // AdminViewModel gets the IO dispatcher from a freshly created module factory rather than
      // from a shared field.
      this.adminViewModelProvider = AdminViewModel_Factory.create(adminRepositoryProvider, appSettingsRepositoryProvider, authRepositoryProvider, CoroutinesModule_ProvideIoDispatcherFactory.create());
      this.provideAnnouncementsApiProvider = DoubleCheck.provider(AnnouncementsModule_ProvideAnnouncementsApiFactory.create(provideRetrofitProvider));
      this.announcementsRepositoryProvider = DoubleCheck.provider(AnnouncementsRepository_Factory.create(provideAnnouncementsApiProvider, jsonDiskCacheProvider));
      // Scoped ActiveFamily with no inputs, shared by the announcements, create-event, events,
      // feed, create-poll and voting ViewModels and by the chat gateway.
      this.activeFamilyProvider = DoubleCheck.provider(ActiveFamily_Factory.create());
      this.announcementsViewModelProvider = AnnouncementsViewModel_Factory.create(announcementsRepositoryProvider, readsRepositoryProvider, activeFamilyProvider, authRepositoryProvider, familiesRepositoryProvider, chatListRepositoryProvider);
      this.provideEmailRecoveryProvider = DoubleCheck.provider(AuthModule_Companion_ProvideEmailRecoveryFactory.create(provideRetrofitProvider));
      // Unscoped: each AuthViewModel gets its own EmailRecoveryRepository over the shared api
      // and AuthRepository.
      this.emailRecoveryRepositoryProvider = EmailRecoveryRepository_Factory.create(provideEmailRecoveryProvider, authRepositoryProvider);
      this.authViewModelProvider = AuthViewModel_Factory.create(authRepositoryProvider, appSettingsRepositoryProvider, emailRecoveryRepositoryProvider);
      // The device-link api is built from both Retrofit and the bare client, so some of its work
      // may run outside the API client's interceptors.
      this.provideDeviceLinkApiProvider = DoubleCheck.provider(DeviceLinkModule_ProvideDeviceLinkApiFactory.create(provideRetrofitProvider, provideBareClientProvider));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize6(
        ) {
      this.deviceLinkRepositoryProvider = DoubleCheck.provider(DeviceLinkRepository_Factory.create(provideDeviceLinkApiProvider, authRepositoryProvider));
      // Each QrLoginViewModel is new, but all of them share the scoped DeviceLinkRepository.
      this.qrLoginViewModelProvider = QrLoginViewModel_Factory.create(deviceLinkRepositoryProvider);
      this.callsLogViewModelProvider = CallsLogViewModel_Factory.create(callsLogRepositoryProvider, (Provider<CallApi>) (Provider) multiCallEngineProvider, contactNamesProvider);
      this.callCaptureViewModelProvider = CallCaptureViewModel_Factory.create(authRepositoryProvider, (Provider<CallEngine>) (Provider) multiCallEngineProvider, provideChatsDaoProvider, chatListRepositoryProvider, chatOutboxProvider);
      // Scoped CallNotices over DesktopNotifications, shared by CallNoticesViewModel and the
      // CallScreenViewModel factory.
      this.callNoticesProvider = DoubleCheck.provider(CallNotices_Factory.create(desktopNotificationsProvider));
      this.callNoticesViewModelProvider = CallNoticesViewModel_Factory.create(callNoticesProvider, (Provider<CallApi>) (Provider) multiCallEngineProvider);
      // Receives WebRtcBackend as CallDevices, the same object the call engine uses as its
      // RtcBackend.
      this.floatingCallDevicesViewModelProvider = FloatingCallDevicesViewModel_Factory.create((Provider<CallDevices>) (Provider) webRtcBackendProvider);
      this.provideInviteHistoryApiProvider = DoubleCheck.provider(InviteModule_Companion_ProvideInviteHistoryApiFactory.create(provideRetrofitProvider));
      this.serverInvitePeopleSourceProvider = DoubleCheck.provider(ServerInvitePeopleSource_Factory.create(authRepositoryProvider, usersRepositoryProvider, provideInviteHistoryApiProvider));
      // InviteViewModel receives the scoped ServerInvitePeopleSource as an InvitePeopleSource
      // through a raw cast.
      this.inviteViewModelProvider = InviteViewModel_Factory.create((Provider<CallEngine>) (Provider) multiCallEngineProvider, (Provider<InvitePeopleSource>) (Provider) serverInvitePeopleSourceProvider);
      this.channelsApiProvider = DoubleCheck.provider(ChannelsModule_ApiFactory.create(provideRetrofitProvider));
      this.provideFeedApiProvider = DoubleCheck.provider(FeedModule_ProvideFeedApiFactory.create(provideRetrofitProvider));
      this.postPhotoPrepProvider = DoubleCheck.provider(PostPhotoPrep_Factory.create());
      // ChannelsViewModel has nine inputs, including a freshly created SavedStateHandle factory,
      // the scoped ChannelHeaders that also feeds the session hook, and the resumable uploader.
      this.channelsViewModelProvider = ChannelsViewModel_Factory.create(channelsApiProvider, provideFeedApiProvider, postPhotoPrepProvider, authRepositoryProvider, socketServiceProvider, reportedContentProvider, channelHeadersProvider, SavedStateModule_SavedStateHandleFactory.create(), resumableUploaderProvider);
      this.blockedUsersViewModelProvider = BlockedUsersViewModel_Factory.create(provideChatsApiProvider, chatListRepositoryProvider);
      this.adminChatViewModelProvider = AdminChatViewModel_Factory.create(chatListRepositoryProvider);
      // ChatRowCall is unscoped, so ArchivedChatsViewModel and ChatsListViewModel each get
      // their own instance.
      this.chatRowCallProvider = ChatRowCall_Factory.create(chatListRepositoryProvider, authRepositoryProvider, (Provider<CallApi>) (Provider) multiCallEngineProvider);
      this.archivedChatsViewModelProvider = ArchivedChatsViewModel_Factory.create(chatListRepositoryProvider, authRepositoryProvider, chatRowCallProvider);
      this.provideChatScreenApiProvider = DoubleCheck.provider(ChatScreenModule_Companion_ProvideChatScreenApiFactory.create(provideRetrofitProvider));
      // Scoped presence tracker with seven inputs. The chat-list and people presence ViewModels
      // both read this one instance, each paired with the shared HomeTabs.
      this.liveChatPresenceProvider = DoubleCheck.provider(LiveChatPresence_Factory.create(provideChatScreenApiProvider, socketServiceProvider, authRepositoryProvider, chatListRepositoryProvider, appVisibilityProvider, netWatchProvider, provideApplicationScopeProvider));
      this.chatListPresenceViewModelProvider = ChatListPresenceViewModel_Factory.create(liveChatPresenceProvider, homeTabsProvider);
      this.provideMissedCallsApiProvider = DoubleCheck.provider(MissedCallsModule_ProvideMissedCallsApiFactory.create(provideRetrofitProvider));
      // Scoped MissedCalls on its own api, socket, AuthRepository, scope and token storage,
      // consumed by ChatsListViewModel.
      this.missedCallsProvider = DoubleCheck.provider(MissedCalls_Factory.create(provideMissedCallsApiProvider, socketServiceProvider, authRepositoryProvider, provideApplicationScopeProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider));
      // ChatsListViewModel takes seventeen inputs. It receives both Retrofit and the chats api,
      // and a ChatRowCall that, being unscoped, is separate from the archived list's instance.
      this.chatsListViewModelProvider = ChatsListViewModel_Factory.create(chatListRepositoryProvider, readsRepositoryProvider, missedCallsProvider, socketServiceProvider, homeTabsProvider, authRepositoryProvider, contactNamesProvider, liveChatPresenceProvider, channelsApiProvider, usersRepositoryProvider, jsonDiskCacheProvider, channelHeadersProvider, provideRetrofitProvider, provideChatsApiProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, settingsBadgeProvider, chatRowCallProvider);
      this.contactAttachmentViewModelProvider = ContactAttachmentViewModel_Factory.create(usersRepositoryProvider, authRepositoryProvider, contactNamesProvider, MediaPrepFiles_Factory.create());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize7(
        ) {
      this.mediaFavoritesProvider = DoubleCheck.provider(MediaFavorites_Factory.create());
      // Scoped GalleryFiles over the file opener and player cache. GalleryServicesHolder is
      // unscoped and appears in the ViewModel map, so each get() pairs new holder state with the
      // shared MessagesRepository, MediaFavorites and GalleryFiles.
      this.galleryFilesProvider = DoubleCheck.provider(GalleryFiles_Factory.create(mediaFileOpenerProvider, chatPlayerCacheProvider));
      this.galleryServicesHolderProvider = GalleryServicesHolder_Factory.create(messagesRepositoryProvider, mediaFavoritesProvider, galleryFilesProvider);
      // NewChatViewModel takes eight inputs, among them both Retrofit and the chats DAO, plus a
      // fresh SavedStateHandle factory.
      this.newChatViewModelProvider = NewChatViewModel_Factory.create(usersRepositoryProvider, chatListRepositoryProvider, authRepositoryProvider, contactNamesProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, provideChatsDaoProvider, provideRetrofitProvider, SavedStateModule_SavedStateHandleFactory.create());
      this.messageSearchViewModelProvider = MessageSearchViewModel_Factory.create(provideChatsApiProvider, chatListRepositoryProvider, SavedStateModule_SavedStateHandleFactory.create());
      this.subgroupsViewModelProvider = SubgroupsViewModel_Factory.create(chatListRepositoryProvider, familiesRepositoryProvider, authRepositoryProvider, SavedStateModule_SavedStateHandleFactory.create());
      this.provideEventsApiProvider = DoubleCheck.provider(EventsModule_ProvideEventsApiFactory.create(provideRetrofitProvider));
      this.eventsRepositoryProvider = DoubleCheck.provider(EventsRepository_Factory.create(provideEventsApiProvider, socketServiceProvider, authRepositoryProvider, provideApplicationScopeProvider, jsonDiskCacheProvider));
      // Scoped EventBadges over the events repository, LocalSettings and scope, exposed as
      // eventBadges().
      this.eventBadgesProvider = DoubleCheck.provider(EventBadges_Factory.create(eventsRepositoryProvider, localSettingsProvider, provideApplicationScopeProvider));
      this.createEventViewModelProvider = CreateEventViewModel_Factory.create(eventsRepositoryProvider, familiesRepositoryProvider, activeFamilyProvider);
      this.eventDetailsViewModelProvider = EventDetailsViewModel_Factory.create(eventsRepositoryProvider);
      this.eventsArchiveViewModelProvider = EventsArchiveViewModel_Factory.create(eventsRepositoryProvider);
      // Unscoped. EventsViewModel and VotingViewModel each get their own SectionProposals over the
      // shared ChatListRepository.
      this.sectionProposalsProvider = SectionProposals_Factory.create(chatListRepositoryProvider);
      this.eventsViewModelProvider = EventsViewModel_Factory.create(eventsRepositoryProvider, readsRepositoryProvider, sectionProposalsProvider, authRepositoryProvider, activeFamilyProvider);
      this.createFamilyViewModelProvider = CreateFamilyViewModel_Factory.create(familiesRepositoryProvider, authRepositoryProvider);
      this.familiesHubViewModelProvider = FamiliesHubViewModel_Factory.create(familiesRepositoryProvider);
      // Unscoped preparer on a freshly created IO-dispatcher factory. Each FamilyDetailViewModel
      // gets its own.
      this.crestImagePreparerProvider = CrestImagePreparer_Factory.create(CoroutinesModule_ProvideIoDispatcherFactory.create());
      this.familyDetailViewModelProvider = FamilyDetailViewModel_Factory.create(SavedStateModule_SavedStateHandleFactory.create(), familiesRepositoryProvider, chatListRepositoryProvider, authRepositoryProvider, crestImagePreparerProvider);
      this.provideFormalTreeApiProvider = DoubleCheck.provider(FormalTreeModule_ProvideFormalTreeApiFactory.create(provideRetrofitProvider));
      // Scoped formal-tree repository, shared by FamilyModerationViewModel and
      // FormalTreeViewModel.
      this.formalTreeRepositoryProvider = DoubleCheck.provider(FormalTreeRepository_Factory.create(provideFormalTreeApiProvider, socketServiceProvider, provideApplicationScopeProvider, jsonDiskCacheProvider));
      this.familyModerationViewModelProvider = FamilyModerationViewModel_Factory.create(SavedStateModule_SavedStateHandleFactory.create(), familiesRepositoryProvider, formalTreeRepositoryProvider);
      this.findFamilyViewModelProvider = FindFamilyViewModel_Factory.create(familiesRepositoryProvider);
      // Scoped feed repository with seven inputs, including the resumable uploader and token
      // storage. The comments, create-post and feed ViewModels share it.
      this.feedRepositoryProvider = DoubleCheck.provider(FeedRepository_Factory.create(provideFeedApiProvider, socketServiceProvider, authRepositoryProvider, provideApplicationScopeProvider, jsonDiskCacheProvider, resumableUploaderProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider));
      this.commentsViewModelProvider = CommentsViewModel_Factory.create(SavedStateModule_SavedStateHandleFactory.create(), feedRepositoryProvider);
      this.createPostViewModelProvider = CreatePostViewModel_Factory.create(SavedStateModule_SavedStateHandleFactory.create(), feedRepositoryProvider, familiesRepositoryProvider, postPhotoPrepProvider);
      this.feedViewModelProvider = FeedViewModel_Factory.create(feedRepositoryProvider, authRepositoryProvider, familiesRepositoryProvider, activeFamilyProvider, reportedContentProvider);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize8(
        ) {
      // Unscoped and built straight from Retrofit, so each ChatGamesViewModel gets its own
      // ChatGamesRepository.
      this.chatGamesRepositoryProvider = ChatGamesRepository_Factory.create(provideRetrofitProvider);
      this.chatGamesViewModelProvider = ChatGamesViewModel_Factory.create(chatGamesRepositoryProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider, authRepositoryProvider, socketServiceProvider, chatOutboxProvider);
      this.provideModerationApiProvider = DoubleCheck.provider(ModerationModule_ProvideModerationApiFactory.create(provideRetrofitProvider));
      // The moderation repository depends on the scoped FamiliesRepository as well as its own api,
      // the socket and the scope.
      this.moderationRepositoryProvider = DoubleCheck.provider(ModerationRepository_Factory.create(provideModerationApiProvider, familiesRepositoryProvider, socketServiceProvider, provideApplicationScopeProvider));
      this.adminModerationViewModelProvider = AdminModerationViewModel_Factory.create(moderationRepositoryProvider);
      this.peoplePresenceViewModelProvider = PeoplePresenceViewModel_Factory.create(liveChatPresenceProvider, homeTabsProvider);
      this.peopleViewModelProvider = PeopleViewModel_Factory.create(usersRepositoryProvider, authRepositoryProvider, contactNamesProvider);
      // Scoped ContactsRepository over the phone book, users repository, disk cache and
      // ContactNames. ContactsMatchViewModel pairs it with the scoped ContactActions, which
      // reaches the call engine as CallApi.
      this.contactsRepositoryProvider = DoubleCheck.provider(ContactsRepository_Factory.create(phoneBookProvider, usersRepositoryProvider, jsonDiskCacheProvider, contactNamesProvider));
      this.contactActionsProvider = DoubleCheck.provider(ContactActions_Factory.create(chatListRepositoryProvider, (Provider<CallApi>) (Provider) multiCallEngineProvider));
      this.contactsMatchViewModelProvider = ContactsMatchViewModel_Factory.create(contactsRepositoryProvider, contactActionsProvider);
      // Scoped uploader on a freshly created IO-dispatcher factory. EditProfileViewModel and
      // ProfileViewModel share it, so an upload started from one screen is the same job the other
      // sees.
      this.avatarUploaderProvider = DoubleCheck.provider(AvatarUploader_Factory.create(usersRepositoryProvider, provideApplicationScopeProvider, CoroutinesModule_ProvideIoDispatcherFactory.create()));
      this.editProfileViewModelProvider = EditProfileViewModel_Factory.create(authRepositoryProvider, usersRepositoryProvider, avatarUploaderProvider);
      this.notificationsSettingsViewModelProvider = NotificationsSettingsViewModel_Factory.create(authRepositoryProvider, usersRepositoryProvider);
      this.privacySettingsViewModelProvider = PrivacySettingsViewModel_Factory.create(authRepositoryProvider, usersRepositoryProvider);
      this.profileViewModelProvider = ProfileViewModel_Factory.create(authRepositoryProvider, avatarUploaderProvider, themeSelectorProvider, homeTabsProvider, themeControllerProvider, provideApplicationScopeProvider);
      this.securityViewModelProvider = SecurityViewModel_Factory.create(authRepositoryProvider, usersRepositoryProvider, provideApplicationScopeProvider);
      // UserCardViewModel reaches the call engine as CallApi, next to the users and chat-list
      // repositories.
      this.userCardViewModelProvider = UserCardViewModel_Factory.create(usersRepositoryProvider, chatListRepositoryProvider, (Provider<CallApi>) (Provider) multiCallEngineProvider, authRepositoryProvider);
      this.adminReportsViewModelProvider = AdminReportsViewModel_Factory.create(safetyRepositoryProvider);
      this.deleteAccountViewModelProvider = DeleteAccountViewModel_Factory.create(safetyRepositoryProvider, provideApplicationScopeProvider);
      this.reportViewModelProvider = ReportViewModel_Factory.create(safetyRepositoryProvider, reportedContentProvider, authRepositoryProvider);
      this.termsGateViewModelProvider = TermsGateViewModel_Factory.create(safetyRepositoryProvider, authRepositoryProvider, provideApplicationScopeProvider);
      // The diagnostics screen reads the same scoped CallLog that WebRtcBackend, GroupCallEngine
      // and IncomingCalls write to.
      this.callDiagnosticsViewModelProvider = CallDiagnosticsViewModel_Factory.create(callLogProvider);
      // SettingsViewModel takes ten inputs, including the scoped SettingsBadge, UpdateService,
      // SafetyRepository and AutoDownloadSettings, the last being the same object the media
      // auto-downloader reads.
      this.settingsViewModelProvider = SettingsViewModel_Factory.create(authRepositoryProvider, localSettingsProvider, appSettingsRepositoryProvider, chatListRepositoryProvider, settingsBadgeProvider, updateServiceProvider, themeControllerProvider, safetyRepositoryProvider, provideApplicationScopeProvider, autoDownloadSettingsProvider);
      this.statusMediaProvider = DoubleCheck.provider(StatusMedia_Factory.create());
      // Scoped compressor built over the scoped StatusMedia. StatusesViewModel receives both, so
      // they work on one StatusMedia.
      this.statusVideoCompressorProvider = DoubleCheck.provider(StatusVideoCompressor_Factory.create(statusMediaProvider));
      // StatusesViewModel takes thirteen inputs, from the statuses repository and outbox to
      // HomeTabs.
      this.statusesViewModelProvider = StatusesViewModel_Factory.create(statusesRepositoryProvider, authRepositoryProvider, appSettingsRepositoryProvider, localSettingsProvider, chatListRepositoryProvider, chatOutboxProvider, statusMediaProvider, statusVideoCompressorProvider, socketServiceProvider, reportedContentProvider, appVisibilityProvider, contactNamesProvider, homeTabsProvider);
      this.themesViewModelProvider = ThemesViewModel_Factory.create(themeRepositoryProvider, themeSelectorProvider, themeControllerProvider, socketServiceProvider, localSettingsProvider, appSettingsRepositoryProvider);
      this.formalTreeViewModelProvider = FormalTreeViewModel_Factory.create(SavedStateModule_SavedStateHandleFactory.create(), formalTreeRepositoryProvider, appSettingsRepositoryProvider);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize9(
        ) {
      // Scoped kin repository built from AuthRepository, UsersRepository, the chats api,
      // ChatListRepository and the scope. The family-settings, living-tree and relatives-tree
      // ViewModels share it.
      this.kinRepositoryProvider = DoubleCheck.provider(KinRepository_Factory.create(authRepositoryProvider, usersRepositoryProvider, provideChatsApiProvider, chatListRepositoryProvider, provideApplicationScopeProvider));
      this.familySettingsViewModelProvider = FamilySettingsViewModel_Factory.create(SavedStateModule_SavedStateHandleFactory.create(), kinRepositoryProvider);
      this.livingTreeViewModelProvider = LivingTreeViewModel_Factory.create(kinRepositoryProvider);
      this.relativesTreeViewModelProvider = RelativesTreeViewModel_Factory.create(kinRepositoryProvider);
      this.providePollsApiProvider = DoubleCheck.provider(PollsModule_ProvidePollsApiFactory.create(provideRetrofitProvider));
      // Scoped polls repository shared by the create-poll, archive, details and voting ViewModels.
      this.pollsRepositoryProvider = DoubleCheck.provider(PollsRepository_Factory.create(providePollsApiProvider, socketServiceProvider, authRepositoryProvider, provideApplicationScopeProvider, jsonDiskCacheProvider));
      this.createPollViewModelProvider = CreatePollViewModel_Factory.create(pollsRepositoryProvider, activeFamilyProvider);
      this.pollArchiveViewModelProvider = PollArchiveViewModel_Factory.create(pollsRepositoryProvider);
      this.pollDetailsViewModelProvider = PollDetailsViewModel_Factory.create(pollsRepositoryProvider);
      this.votingViewModelProvider = VotingViewModel_Factory.create(pollsRepositoryProvider, readsRepositoryProvider, sectionProposalsProvider, authRepositoryProvider, activeFamilyProvider);
      this.autumnWallpaperViewModelProvider = AutumnWallpaperViewModel_Factory.create(localSettingsProvider);
      this.chatWallpaperViewModelProvider = ChatWallpaperViewModel_Factory.create(localSettingsProvider, appSettingsRepositoryProvider);
      // Scoped presence over the call engine, reached as CallEngine, and an input to the call
      // screen factory.
      this.callScreenPresenceProvider = DoubleCheck.provider(CallScreenPresence_Factory.create((Provider<CallEngine>) (Provider) multiCallEngineProvider));
      this.micWatchProvider = DoubleCheck.provider(MicWatch_Factory.create());
      this.appCallPeopleSourceProvider = DoubleCheck.provider(AppCallPeopleSource_Factory.create(authRepositoryProvider, usersRepositoryProvider, provideChatsDaoProvider));
      // Inputs for the call screen factory: a fresh SavedStateHandle factory, the engine as
      // CallEngine, presence, notices, MicWatch, AppCallPeopleSource as CallPeopleSource,
      // WebRtcBackend as CallDevices, and ContactNames.
      this.callScreenViewModelProvider = CallScreenViewModel_Factory.create(SavedStateModule_SavedStateHandleFactory.create(), (Provider<CallEngine>) (Provider) multiCallEngineProvider, callScreenPresenceProvider, callNoticesProvider, micWatchProvider, (Provider<CallPeopleSource>) (Provider) appCallPeopleSourceProvider, (Provider<CallDevices>) (Provider) webRtcBackendProvider, contactNamesProvider);
      // Wraps the raw factory in a provider of the CallScreenViewModel.Factory type. That provider
      // is what assistedFactories() exposes.
      this.callScreenViewModelFactoryProvider = CallScreenViewModel_Factory_Impl.createFactoryProvider(callScreenViewModelProvider);
      // MentionsLoader is unscoped, but its only consumer in this graph is the scoped
      // DefaultChatScreenGateway.
      this.mentionsLoaderProvider = MentionsLoader_Factory.create(provideRetrofitProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider);
      this.historyBoundaryProvider = DoubleCheck.provider(HistoryBoundary_Factory.create());
      // Scoped TargetMessage built from token storage, the database, HistoryBoundary and
      // TargetVisibility, and consumed by the chat gateway.
      this.targetMessageProvider = DoubleCheck.provider(TargetMessage_Factory.create((Provider<TokenStorage>) (Provider) tokenStoreProvider, provideDatabaseProvider, historyBoundaryProvider, targetVisibilityProvider));
      // Scoped gateway with twenty-two inputs, the one object through which the chat screens reach
      // messages, outbox, reads, calls and settings. Because it is scoped, every ChatViewModel,
      // every ChatInfoViewModel and the quote resolver share its state.
      this.defaultChatScreenGatewayProvider = DoubleCheck.provider(DefaultChatScreenGateway_Factory.create(mentionsLoaderProvider, targetMessageProvider, targetVisibilityProvider, messagesRepositoryProvider, readStateCacheProvider, chatHeaderCacheProvider, provideMessagesDaoProvider, chatOutboxProvider, chatListRepositoryProvider, provideChatsApiProvider, openChatsProvider, socketServiceProvider, readsRepositoryProvider, activeFamilyProvider, (Provider<CallApi>) (Provider) multiCallEngineProvider, usersRepositoryProvider, contactNamesProvider, chatSoundsProvider, provideChatScreenApiProvider, appSettingsRepositoryProvider, authRepositoryProvider, provideApplicationScopeProvider));
      // Scoped resolver that receives the gateway through a raw cast as a ChatScreenGateway.
      this.chatQuoteResolverProvider = DoubleCheck.provider(ChatQuoteResolver_Factory.create((Provider<ChatScreenGateway>) (Provider) defaultChatScreenGatewayProvider));
      // Each ChatViewModel built through this factory receives the shared gateway, the application
      // scope and the shared quote resolver.
      this.chatViewModelProvider = ChatViewModel_Factory.create((Provider<ChatScreenGateway>) (Provider) defaultChatScreenGatewayProvider, provideApplicationScopeProvider, chatQuoteResolverProvider);
      // Wraps the raw ChatViewModel factory in a provider of the ChatViewModel.Factory type for
      // the factory map.
      this.chatViewModelFactoryProvider = ChatViewModel_Factory_Impl.createFactoryProvider(chatViewModelProvider);
      this.provideChatInfoApiProvider = DoubleCheck.provider(ChatInfoModule_ProvideChatInfoApiFactory.create(provideRetrofitProvider));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize10(
        ) {
      // Scoped chat-info repository built from its api, the disk cache and the messages DAO.
      this.chatInfoRepositoryProvider = DoubleCheck.provider(ChatInfoRepository_Factory.create(provideChatInfoApiProvider, jsonDiskCacheProvider, provideMessagesDaoProvider));
      this.groupLeaveRepositoryProvider = GroupLeaveRepository_Factory.create(provideRetrofitProvider, (Provider<TokenStorage>) (Provider) tokenStoreProvider);
      // ChatInfoViewModel shares the same gateway singleton as ChatViewModel.
      // groupLeaveRepositoryProvider is unscoped, so each new ChatInfoViewModel gets its own
      // GroupLeaveRepository.
      this.chatInfoViewModelProvider = ChatInfoViewModel_Factory.create((Provider<ChatScreenGateway>) (Provider) defaultChatScreenGatewayProvider, chatInfoRepositoryProvider, chatListRepositoryProvider, usersRepositoryProvider, mediaFavoritesProvider, groupLeaveRepositoryProvider, provideApplicationScopeProvider);
      // Last assignment in the graph. It wraps the ChatInfoViewModel factory in a provider of the
      // ChatInfoViewModel.Factory type for the factory map.
      this.chatInfoViewModelFactoryProvider = ChatInfoViewModel_Factory_Impl.createFactoryProvider(chatInfoViewModelProvider);
    }

    /**
     * Declares eleven individual providers and zero collection providers. Because addProvider
     * accepts Provider<? extends SessionHooks>, every type added here must be a SessionHooks. Each
     * get() on the resulting SetFactory calls get() on all eleven providers. Ten of them are
     * scoped, but the channel-header hook is rebuilt each time.
     */
    @SuppressWarnings("unchecked")
    SetFactory<SessionHooks> setOfSessionHooksBuilder() {
      return SetFactory.<SessionHooks>builder(11, 0).addProvider(headerSessionHookProvider).addProvider(jsonDiskCacheProvider).addProvider(callSessionHookProvider).addProvider(notificationOwnershipProvider).addProvider(resumableUploaderProvider).addProvider(runtimeDiagnosticsProvider).addProvider(chatHeaderCacheProvider).addProvider(chatOutboxProvider).addProvider(readStateCacheProvider).addProvider(familiesRepositoryProvider).addProvider(reportedContentProvider).build();
    }

    /**
     * Both authRepository() and auth() read the same field, so they return one scoped
     * AuthRepository. Calling either before the constructor has finished would hit the
     * DelegateFactory before its delegate is set.
     */
    @Override
    public AuthRepository authRepository() {
      return authRepositoryProvider.get();
    }

    @Override
    public VoicePlayer voicePlayer() {
      return voicePlayerProvider.get();
    }

    @Override
    public MediaFileOpener fileOpener() {
      return mediaFileOpenerProvider.get();
    }

    @Override
    public RemoteVideoFrames videoFrames() {
      return remoteVideoFramesProvider.get();
    }

    @Override
    public OutboxFiles outboxFiles() {
      return outboxFilesProvider.get();
    }

    @Override
    public UploadProgress uploadProgress() {
      return uploadProgressProvider.get();
    }

    @Override
    public ChatPlayerCache playerCache() {
      return chatPlayerCacheProvider.get();
    }

    @Override
    public PcVideoRescue videoRescue() {
      return pcVideoRescueProvider.get();
    }

    @Override
    public MessagesRepository messages() {
      return messagesRepositoryProvider.get();
    }

    @Override
    public AppStartup startup() {
      return appStartupProvider.get();
    }

    @Override
    public MediaAutoDownloader autoMedia() {
      return mediaAutoDownloaderProvider.get();
    }

    @Override
    public RuntimeDiagnostics runtimeDiagnostics() {
      return runtimeDiagnosticsProvider.get();
    }

    @Override
    public DiagnosticBuffer diagnosticBuffer() {
      return diagnosticBufferProvider.get();
    }

    @Override
    public AuthRepository auth() {
      return authRepositoryProvider.get();
    }

    @Override
    public NotificationOwnership notificationOwnership() {
      return notificationOwnershipProvider.get();
    }

    /**
     * The bare and media accessors return two different scoped OkHttpClient objects. The API
     * client behind Retrofit has no accessor of its own.
     */
    @Override
    public OkHttpClient bareHttp() {
      return provideBareClientProvider.get();
    }

    @Override
    public OkHttpClient mediaHttp() {
      return provideMediaClientProvider.get();
    }

    @Override
    public AppBadge appBadge() {
      return appBadgeProvider.get();
    }

    @Override
    public AppVisibility visibility() {
      return appVisibilityProvider.get();
    }

    @Override
    public YouTubeCardsService youtubeCards() {
      return youTubeCardsServiceProvider.get();
    }

    @Override
    public StoryMediaService storyMedia() {
      return storyMediaServiceProvider.get();
    }

    @Override
    public NavRequests navRequests() {
      return navRequestsProvider.get();
    }

    @Override
    public DesktopNotifications desktopNotifications() {
      return desktopNotificationsProvider.get();
    }

    @Override
    public DesktopPrefs desktopPrefs() {
      return desktopPrefsProvider.get();
    }

    /**
     * Returns the scoped MultiCallEngine under its CallEngine type. It is the same object that
     * other graph members receive as CallEngine or CallApi.
     */
    @Override
    public CallEngine callEngine() {
      return multiCallEngineProvider.get();
    }

    @Override
    public ThemeController themes() {
      return themeControllerProvider.get();
    }

    @Override
    public AppSettingsRepository settings() {
      return appSettingsRepositoryProvider.get();
    }

    @Override
    public LocalSettings localSettings() {
      return localSettingsProvider.get();
    }

    @Override
    public EventBadges eventBadges() {
      return eventBadgesProvider.get();
    }

    @Override
    public IncomingCalls incomingCalls() {
      return incomingCallsProvider.get();
    }

    /**
     * Returns a newly built map on each call, so callers that look up many ViewModels should hold
     * on to one map. Every value still creates a new ViewModel per get().
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> viewModels() {
      return mapOfClassOfObjectAndProviderOfViewModel();
    }

    /**
     * Also rebuilt per call. The three entries are keyed by the Factory interface class, so a
     * lookup needs CallScreenViewModel.Factory.class, ChatViewModel.Factory.class or
     * ChatInfoViewModel.Factory.class.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<Object>> assistedFactories() {
      return mapOfClassOfObjectAndProviderOfObject();
    }
  }

  /**
   * Builder with no setters. Its private constructor means it can be obtained only through
   * DaggerAppGraph.builder().
   */
  public static final class Builder {
    private Builder() {
    }

    /**
     * Each build() returns a new, independent AppGraphImpl with its own singletons, the same as
     * DaggerAppGraph.create().
     */
    public AppGraph build() {
      return new AppGraphImpl();
    }
  }
}
