/*
 * Dagger factory for MentionsLoader. create() wraps providers of Retrofit and TokenStorage. get()
 * asks each provider for an instance and passes both to newInstance(), which calls the constructor
 * directly.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

import ru.garsario.garsario.core.api.TokenStorage;

/**
 * No scope is recorded: each get() constructs a new MentionsLoader from the current Retrofit
 * and TokenStorage instances.
 */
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
public final class MentionsLoader_Factory implements Factory<MentionsLoader> {
  // Read only inside get(), so instances are obtained at each construction rather than when the
  // factory is made.
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<TokenStorage> tokensProvider;

  // Private, so factories are made only through create().
  private MentionsLoader_Factory(Provider<Retrofit> retrofitProvider,
      Provider<TokenStorage> tokensProvider) {
    this.retrofitProvider = retrofitProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public MentionsLoader get() {
    // Retrofit is fetched before TokenStorage, following the constructor's parameter order.
    return newInstance(retrofitProvider.get(), tokensProvider.get());
  }

  public static MentionsLoader_Factory create(Provider<Retrofit> retrofitProvider,
      Provider<TokenStorage> tokensProvider) {
    return new MentionsLoader_Factory(retrofitProvider, tokensProvider);
  }

  // Usable without a factory instance; it adds nothing to the constructor call.
  public static MentionsLoader newInstance(Retrofit retrofit, TokenStorage tokens) {
    return new MentionsLoader(retrofit, tokens);
  }
}
