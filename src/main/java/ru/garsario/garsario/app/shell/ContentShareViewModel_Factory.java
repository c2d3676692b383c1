/*
 * Builds a ContentShareViewModel from eight dependencies: the chat list, contact names, outbox,
 * auth, messages, token storage and two visibility sources. create() stores one Provider for each
 * dependency. Each get() asks every Provider for a value and passes the results to newInstance in
 * constructor order. newInstance can also be called directly with objects already in hand, which
 * skips the Providers.
 */
package ru.garsario.garsario.app.shell;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.core.push.TargetVisibility;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatOutbox;
import ru.garsario.garsario.feature.chats.data.MessagesRepository;
import ru.garsario.garsario.feature.contacts.data.ContactNames;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ContentShareViewModel_Factory implements Factory<ContentShareViewModel> {
  // There is one Provider per constructor argument. Each is stored unresolved, so a dependency is
  // only fetched when get() runs.
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<ContactNames> namesProvider;

  private final Provider<ChatOutbox> outboxProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<MessagesRepository> messagesProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AppVisibility> visibilityProvider;

  // Supplies the TargetVisibility value that the view model receives as its projection argument.
  private final Provider<TargetVisibility> projectionProvider;

  // The constructor is private, so instances come only through create(). It only stores the
  // Providers, so building the factory resolves no dependency.
  private ContentShareViewModel_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<ContactNames> namesProvider, Provider<ChatOutbox> outboxProvider,
      Provider<AuthRepository> authProvider, Provider<MessagesRepository> messagesProvider,
      Provider<TokenStorage> tokensProvider, Provider<AppVisibility> visibilityProvider,
      Provider<TargetVisibility> projectionProvider) {
    this.chatsProvider = chatsProvider;
    this.namesProvider = namesProvider;
    this.outboxProvider = outboxProvider;
    this.authProvider = authProvider;
    this.messagesProvider = messagesProvider;
    this.tokensProvider = tokensProvider;
    this.visibilityProvider = visibilityProvider;
    this.projectionProvider = projectionProvider;
  }

  @Override
  public ContentShareViewModel get() {
    // Java evaluates arguments left to right, so the Providers are queried in field order, once
    // each per call. Nothing is cached, so every call produces a new view model.
    return newInstance(chatsProvider.get(), namesProvider.get(), outboxProvider.get(), authProvider.get(), messagesProvider.get(), tokensProvider.get(), visibilityProvider.get(), projectionProvider.get());
  }

  public static ContentShareViewModel_Factory create(
      Provider<ChatListRepository> chatsProvider, Provider<ContactNames> namesProvider,
      Provider<ChatOutbox> outboxProvider, Provider<AuthRepository> authProvider,
      Provider<MessagesRepository> messagesProvider, Provider<TokenStorage> tokensProvider,
      Provider<AppVisibility> visibilityProvider,
      Provider<TargetVisibility> projectionProvider) {
    return new ContentShareViewModel_Factory(chatsProvider, namesProvider, outboxProvider, authProvider, messagesProvider, tokensProvider, visibilityProvider, projectionProvider);
  }

  // Each call constructs a new view model from exactly the objects passed in, and nothing here
  // checks them for null.
  public static ContentShareViewModel newInstance(ChatListRepository chats, ContactNames names,
      ChatOutbox outbox, AuthRepository auth, MessagesRepository messages, TokenStorage tokens,
      AppVisibility visibility, TargetVisibility projection) {
    return new ContentShareViewModel(chats, names, outbox, auth, messages, tokens, visibility, projection);
  }
}
