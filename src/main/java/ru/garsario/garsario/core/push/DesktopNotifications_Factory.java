/*
 * Builds DesktopNotifications objects from nine injected collaborators, among them the socket
 * service, several repositories, sound and preference objects, and a coroutine scope. create()
 * stores one Provider per dependency without calling any of them. get() later asks each provider
 * for its value and passes the results, by position, to newInstance(), which runs the constructor.
 * Nothing is cached here, so each get() yields a new DesktopNotifications and calls get() on all
 * nine providers.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.platform.DesktopPrefs;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.sound.ChatSounds;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.MessagesRepository;
import ru.garsario.garsario.feature.contacts.data.ContactNames;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata(value = "ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DesktopNotifications_Factory implements Factory<DesktopNotifications> {
  // Providers are held instead of values, so each dependency is resolved only when get() runs, not
  // when the factory is built.
  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<DesktopPrefs> prefsProvider;

  private final Provider<ChatSounds> soundsProvider;

  private final Provider<NotificationOwnership> ownershipProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<MessagesRepository> messagesProvider;

  private final Provider<CoroutineScope> scopeProvider;

  // Private, so instances come only through create(). Parameters arrive in the same order that
  // newInstance() and the DesktopNotifications constructor expect.
  private DesktopNotifications_Factory(Provider<SocketService> socketProvider,
      Provider<AuthRepository> authProvider, Provider<ChatListRepository> chatsProvider,
      Provider<DesktopPrefs> prefsProvider, Provider<ChatSounds> soundsProvider,
      Provider<NotificationOwnership> ownershipProvider,
      Provider<ContactNames> contactNamesProvider, Provider<MessagesRepository> messagesProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.chatsProvider = chatsProvider;
    this.prefsProvider = prefsProvider;
    this.soundsProvider = soundsProvider;
    this.ownershipProvider = ownershipProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.messagesProvider = messagesProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public DesktopNotifications get() {
    // Providers are queried left to right in constructor argument order. Adding or reordering a
    // constructor parameter means updating this call, create() and newInstance() together, because
    // all matching is by position.
    return newInstance(socketProvider.get(), authProvider.get(), chatsProvider.get(), prefsProvider.get(), soundsProvider.get(), ownershipProvider.get(), contactNamesProvider.get(), messagesProvider.get(), scopeProvider.get());
  }

  // Wraps the given providers as they are and resolves nothing until get() is called.
  public static DesktopNotifications_Factory create(Provider<SocketService> socketProvider,
      Provider<AuthRepository> authProvider, Provider<ChatListRepository> chatsProvider,
      Provider<DesktopPrefs> prefsProvider, Provider<ChatSounds> soundsProvider,
      Provider<NotificationOwnership> ownershipProvider,
      Provider<ContactNames> contactNamesProvider, Provider<MessagesRepository> messagesProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new DesktopNotifications_Factory(socketProvider, authProvider, chatsProvider, prefsProvider, soundsProvider, ownershipProvider, contactNamesProvider, messagesProvider, scopeProvider);
  }

  // Direct construction path for callers that already hold resolved dependencies. get() delegates
  // here, so both paths build objects identically.
  public static DesktopNotifications newInstance(SocketService socket, AuthRepository auth,
      ChatListRepository chats, DesktopPrefs prefs, ChatSounds sounds,
      NotificationOwnership ownership, ContactNames contactNames, MessagesRepository messages,
      CoroutineScope scope) {
    return new DesktopNotifications(socket, auth, chats, prefs, sounds, ownership, contactNames, messages, scope);
  }
}
