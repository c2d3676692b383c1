/*
 * Supplies UsersApi by handing a Retrofit instance to the users module's provideUsersApi. get
 * resolves Retrofit through the stored provider and delegates to the static provideUsersApi. That
 * method calls the module method on the module's INSTANCE and rejects a null result.
 */
package ru.garsario.garsario.feature.users.data;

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
public final class UsersModule_ProvideUsersApiFactory implements Factory<UsersApi> {
  private final Provider<Retrofit> retrofitProvider;

  private UsersModule_ProvideUsersApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UsersApi get() {
    return provideUsersApi(retrofitProvider.get());
  }

  public static UsersModule_ProvideUsersApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new UsersModule_ProvideUsersApiFactory(retrofitProvider);
  }

  public static UsersApi provideUsersApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws NullPointerException when the module method returns null, so
    // the failure shows here instead of later at a call site.
    return Preconditions.checkNotNullFromProvides(UsersModule.INSTANCE.provideUsersApi(retrofit));
  }
}
