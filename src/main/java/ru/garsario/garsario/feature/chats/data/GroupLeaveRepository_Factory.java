/*
 * Dagger factory for GroupLeaveRepository. create() stores a Retrofit provider and a TokenStorage
 * provider once. Each get() pulls both values and passes them to newInstance(), which calls the
 * repository's injected secondary constructor.
 */
package ru.garsario.garsario.feature.chats.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

import ru.garsario.garsario.core.api.TokenStorage;

/**
 * No scope is recorded, so this binding is unscoped and every injection point gets a newly built
 * repository.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GroupLeaveRepository_Factory implements Factory<GroupLeaveRepository> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<TokenStorage> tokensProvider;

  // Private, so instances come only from create().
  private GroupLeaveRepository_Factory(Provider<Retrofit> retrofitProvider,
      Provider<TokenStorage> tokensProvider) {
    this.retrofitProvider = retrofitProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public GroupLeaveRepository get() {
    // Both providers are queried on every get(); nothing is cached in this factory.
    return newInstance(retrofitProvider.get(), tokensProvider.get());
  }

  public static GroupLeaveRepository_Factory create(Provider<Retrofit> retrofitProvider,
      Provider<TokenStorage> tokensProvider) {
    return new GroupLeaveRepository_Factory(retrofitProvider, tokensProvider);
  }

  // Takes Retrofit itself rather than a ready API interface, unlike the chat repositories, which
  // receive ChatsApi or ChatInfoApi.
  public static GroupLeaveRepository newInstance(Retrofit retrofit, TokenStorage tokens) {
    // The two-argument secondary constructor turns Retrofit into a GroupLeaveApi.
    return new GroupLeaveRepository(retrofit, tokens);
  }
}
