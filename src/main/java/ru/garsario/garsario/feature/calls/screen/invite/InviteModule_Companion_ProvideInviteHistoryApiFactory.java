/*
 * Supplies InviteHistoryApi. get() takes a Retrofit from the injected provider and passes it to
 * the module's provideInviteHistoryApi, which is reached through its Companion. The factory holds
 * no instance of its own, so every get() calls the module again. The singleton scope in its
 * metadata is applied by whatever holds this factory.
 */
package ru.garsario.garsario.feature.calls.screen.invite;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class InviteModule_Companion_ProvideInviteHistoryApiFactory implements Factory<InviteHistoryApi> {
  private final Provider<Retrofit> retrofitProvider;

  private InviteModule_Companion_ProvideInviteHistoryApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public InviteHistoryApi get() {
    return provideInviteHistoryApi(retrofitProvider.get());
  }

  public static InviteModule_Companion_ProvideInviteHistoryApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new InviteModule_Companion_ProvideInviteHistoryApiFactory(retrofitProvider);
  }

  public static InviteHistoryApi provideInviteHistoryApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so a null
    // API fails here rather than at its first use.
    return Preconditions.checkNotNullFromProvides(InviteModule.Companion.provideInviteHistoryApi(retrofit));
  }
}
