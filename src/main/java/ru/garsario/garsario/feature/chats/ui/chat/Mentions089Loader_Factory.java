package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

import ru.garsario.garsario.core.api.TokenStorage;

/**
 * No scope is recorded: each get() constructs a new Mentions089Loader from the current Retrofit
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
public final class Mentions089Loader_Factory implements Factory<Mentions089Loader> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<TokenStorage> tokensProvider;

  private Mentions089Loader_Factory(Provider<Retrofit> retrofitProvider,
      Provider<TokenStorage> tokensProvider) {
    this.retrofitProvider = retrofitProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public Mentions089Loader get() {
    // Retrofit is fetched before TokenStorage, following the constructor's parameter order.
    return newInstance(retrofitProvider.get(), tokensProvider.get());
  }

  public static Mentions089Loader_Factory create(Provider<Retrofit> retrofitProvider,
      Provider<TokenStorage> tokensProvider) {
    return new Mentions089Loader_Factory(retrofitProvider, tokensProvider);
  }

  public static Mentions089Loader newInstance(Retrofit retrofit, TokenStorage tokens) {
    return new Mentions089Loader(retrofit, tokens);
  }
}
