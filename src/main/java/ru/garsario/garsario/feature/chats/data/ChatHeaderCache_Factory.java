/*
 * Builds ChatHeaderCache instances for the dependency graph. create stores three providers. Each
 * get() resolves TokenStorage and TargetVisibility right away but hands over the AuthRepository
 * provider unresolved, so the cache decides when, and how often, to obtain AuthRepository.
 * newInstance holds the constructor call and can be used directly with values already in hand.
 */
package ru.garsario.garsario.feature.chats.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.push.TargetVisibility;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatHeaderCache_Factory implements Factory<ChatHeaderCache> {
  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<TargetVisibility> visibilityProvider;

  private ChatHeaderCache_Factory(Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider, Provider<TargetVisibility> visibilityProvider) {
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
    this.visibilityProvider = visibilityProvider;
  }

  // Builds a fresh ChatHeaderCache on every call. The Singleton scope recorded in the annotation
  // is not applied here, so keeping a single instance depends on whatever wraps this factory.
  @Override
  public ChatHeaderCache get() {
    return newInstance(tokensProvider.get(), authProvider, visibilityProvider.get());
  }

  public static ChatHeaderCache_Factory create(Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider, Provider<TargetVisibility> visibilityProvider) {
    return new ChatHeaderCache_Factory(tokensProvider, authProvider, visibilityProvider);
  }

  public static ChatHeaderCache newInstance(TokenStorage tokens,
      javax.inject.Provider<AuthRepository> auth, TargetVisibility visibility) {
    return new ChatHeaderCache(tokens, auth, visibility);
  }
}
