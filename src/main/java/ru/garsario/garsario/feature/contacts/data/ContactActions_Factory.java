/*
 * Creates ContactActions from a ChatListRepository and a CallApi. Both are fetched from stored
 * providers at the moment get() runs and passed straight to the constructor through newInstance.
 */
package ru.garsario.garsario.feature.contacts.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;

/**
 * The Singleton scope is only recorded as metadata here. get() keeps no instance and constructs a
 * new ContactActions on every call, so sharing one instance is not something this class does.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ContactActions_Factory implements Factory<ContactActions> {
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<CallApi> callsProvider;

  private ContactActions_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<CallApi> callsProvider) {
    this.chatsProvider = chatsProvider;
    this.callsProvider = callsProvider;
  }

  @Override
  public ContactActions get() {
    return newInstance(chatsProvider.get(), callsProvider.get());
  }

  public static ContactActions_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<CallApi> callsProvider) {
    return new ContactActions_Factory(chatsProvider, callsProvider);
  }

  public static ContactActions newInstance(ChatListRepository chats, CallApi calls) {
    return new ContactActions(chats, calls);
  }
}
