/*
 * Dagger factory for YouTubeCardsService. create() stores one provider for the AuthRepository and
 * one for the application CoroutineScope. get() takes one value from each and hands both to the
 * service constructor through newInstance. Nothing is resolved until get() runs, so the factory
 * can exist before either dependency has been produced.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.auth.data.AuthRepository;

/**
 * Recorded as a Singleton whose CoroutineScope is qualified with ApplicationScope, so the service
 * runs in the application-wide scope. The factory itself builds a new instance on each get().
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class YouTubeCardsService_Factory implements Factory<YouTubeCardsService> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private YouTubeCardsService_Factory(Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public YouTubeCardsService get() {
    // Both providers are queried on every call, auth first, so whether the AuthRepository and
    // scope are shared instances depends on those providers, not on this factory.
    return newInstance(authProvider.get(), scopeProvider.get());
  }

  public static YouTubeCardsService_Factory create(Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new YouTubeCardsService_Factory(authProvider, scopeProvider);
  }

  // Static entry for callers that already hold both dependencies.
  public static YouTubeCardsService newInstance(AuthRepository auth, CoroutineScope scope) {
    return new YouTubeCardsService(auth, scope);
  }
}
