/*
 * Makes ChatGamesRepository objects from a Retrofit obtained through a provider, constructing a
 * new repository each time get() runs.
 */
package ru.garsario.garsario.feature.games;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatGamesRepository_Factory implements Factory<ChatGamesRepository> {
  private final Provider<Retrofit> retrofitProvider;

  // Stores the provider without calling it, so a Retrofit is first requested only when get() is
  // invoked.
  private ChatGamesRepository_Factory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChatGamesRepository get() {
    return newInstance(retrofitProvider.get());
  }

  public static ChatGamesRepository_Factory create(Provider<Retrofit> retrofitProvider) {
    return new ChatGamesRepository_Factory(retrofitProvider);
  }

  // Bypasses the provider for callers that already hold a Retrofit, and returns the newly
  // constructed repository directly.
  public static ChatGamesRepository newInstance(Retrofit retrofit) {
    return new ChatGamesRepository(retrofit);
  }
}
