/*
 * Constructs IncomingCalls from ten dependencies held as providers. On each get, CallApi and
 * AuthRepository are wrapped with DoubleCheck.lazy instead of being resolved. The other eight
 * providers are called at once, and all ten values go to newInstance in constructor order. The
 * Singleton scope is only recorded as metadata here. This class keeps no instance of its own, so a
 * second get builds a second IncomingCalls.
 */
package ru.garsario.garsario.feature.calls.incoming;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.calls.log.CallLog;
import ru.garsario.garsario.core.calls.sound.CallSounds;
import ru.garsario.garsario.core.push.DesktopNotifications;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.calls.log.CallsLogRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.contacts.data.ContactNames;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
public final class IncomingCalls_Factory implements Factory<IncomingCalls> {
  /**
   * Read only through DoubleCheck.lazy, never by a direct get call in this class.
   */
  private final Provider<CallApi> callApiProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<CallSounds> soundsProvider;

  private final Provider<DesktopNotifications> notificationsProvider;

  private final Provider<CallsLogRepository> callsLogProvider;

  private final Provider<CallLog> logProvider;

  /**
   * Resolved eagerly on every get, like the socket, chats, names, sounds, notifications, log
   * repository and log providers.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private IncomingCalls_Factory(Provider<CallApi> callApiProvider,
      Provider<AuthRepository> authProvider, Provider<SocketService> socketProvider,
      Provider<ChatListRepository> chatsProvider, Provider<ContactNames> contactNamesProvider,
      Provider<CallSounds> soundsProvider, Provider<DesktopNotifications> notificationsProvider,
      Provider<CallsLogRepository> callsLogProvider, Provider<CallLog> logProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.callApiProvider = callApiProvider;
    this.authProvider = authProvider;
    this.socketProvider = socketProvider;
    this.chatsProvider = chatsProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.soundsProvider = soundsProvider;
    this.notificationsProvider = notificationsProvider;
    this.callsLogProvider = callsLogProvider;
    this.logProvider = logProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public IncomingCalls get() {
    // DoubleCheck.lazy returns a Lazy that calls the provider's get on first use and then keeps
    // returning that same value. It locks so that concurrent first calls still resolve only once.
    // New wrappers are made on each get, so this memoization is per IncomingCalls instance.
    // Resolving these two eagerly would construct CallApi and AuthRepository whenever
    // IncomingCalls is built.
    return newInstance(DoubleCheck.lazy(callApiProvider), DoubleCheck.lazy(authProvider), socketProvider.get(), chatsProvider.get(), contactNamesProvider.get(), soundsProvider.get(), notificationsProvider.get(), callsLogProvider.get(), logProvider.get(), scopeProvider.get());
  }

  public static IncomingCalls_Factory create(Provider<CallApi> callApiProvider,
      Provider<AuthRepository> authProvider, Provider<SocketService> socketProvider,
      Provider<ChatListRepository> chatsProvider, Provider<ContactNames> contactNamesProvider,
      Provider<CallSounds> soundsProvider, Provider<DesktopNotifications> notificationsProvider,
      Provider<CallsLogRepository> callsLogProvider, Provider<CallLog> logProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new IncomingCalls_Factory(callApiProvider, authProvider, socketProvider, chatsProvider, contactNamesProvider, soundsProvider, notificationsProvider, callsLogProvider, logProvider, scopeProvider);
  }

  /**
   * Takes CallApi and AuthRepository as Lazy values, so a caller building IncomingCalls by hand
   * must wrap them itself.
   */
  public static IncomingCalls newInstance(Lazy<CallApi> callApi, Lazy<AuthRepository> auth,
      SocketService socket, ChatListRepository chats, ContactNames contactNames, CallSounds sounds,
      DesktopNotifications notifications, CallsLogRepository callsLog, CallLog log,
      CoroutineScope scope) {
    return new IncomingCalls(callApi, auth, socket, chats, contactNames, sounds, notifications, callsLog, log, scope);
  }
}
