/*
 * Supplies the auth API to the Dagger graph by passing a Retrofit instance to provideAuthApi on
 * the companion object of AuthModule. get() draws Retrofit from its provider on every call and
 * goes through the static provideAuthApi, which fails on a null result.
 */
package ru.garsario.garsario.feature.auth.data;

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
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuthModule_Companion_ProvideAuthApiFactory implements Factory<AuthApi> {
  private final Provider<Retrofit> retrofitProvider;

  private AuthModule_Companion_ProvideAuthApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AuthApi get() {
    return provideAuthApi(retrofitProvider.get());
  }

  public static AuthModule_Companion_ProvideAuthApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new AuthModule_Companion_ProvideAuthApiFactory(retrofitProvider);
  }

  public static AuthApi provideAuthApi(Retrofit retrofit) {
    // The call goes through AuthModule.Companion rather than an INSTANCE field, because the
    // provider method lives on the module's companion. The null check throws at this point if that
    // method returns null.
    return Preconditions.checkNotNullFromProvides(AuthModule.Companion.provideAuthApi(retrofit));
  }
}
