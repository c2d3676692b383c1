/*
 * Builds ChatGamesViewModel instances from a ChatGamesRepository, token storage, the auth
 * repository, the socket service and a chat outbox. The private constructor only keeps the five
 * providers. get() reads each one in turn and hands the values to newInstance, which calls the
 * view-model constructor. No instance is kept, so repeated get() calls give separate view models.
 */
package ru.garsario.garsario.feature.games;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatOutbox;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatGamesViewModel_Factory implements Factory<ChatGamesViewModel> {
  // Read once per get(). If it is backed by ChatGamesRepository_Factory, each view model receives
  // a newly built repository.
  private final Provider<ChatGamesRepository> repositoryProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ChatOutbox> outboxProvider;

  private ChatGamesViewModel_Factory(Provider<ChatGamesRepository> repositoryProvider,
      Provider<TokenStorage> tokensProvider, Provider<AuthRepository> authProvider,
      Provider<SocketService> socketProvider, Provider<ChatOutbox> outboxProvider) {
    this.repositoryProvider = repositoryProvider;
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
    this.socketProvider = socketProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public ChatGamesViewModel get() {
    // Java's left-to-right evaluation fixes the query order as repository, tokens, auth, socket,
    // outbox. A failing provider aborts the build before the later ones run.
    return newInstance(repositoryProvider.get(), tokensProvider.get(), authProvider.get(), socketProvider.get(), outboxProvider.get());
  }

  public static ChatGamesViewModel_Factory create(
      Provider<ChatGamesRepository> repositoryProvider, Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider, Provider<SocketService> socketProvider,
      Provider<ChatOutbox> outboxProvider) {
    return new ChatGamesViewModel_Factory(repositoryProvider, tokensProvider, authProvider, socketProvider, outboxProvider);
  }

  // Argument order must stay aligned with the ChatGamesViewModel constructor, because get() passes
  // values by position.
  public static ChatGamesViewModel newInstance(ChatGamesRepository repository, TokenStorage tokens,
      AuthRepository auth, SocketService socket, ChatOutbox outbox) {
    return new ChatGamesViewModel(repository, tokens, auth, socket, outbox);
  }
}
