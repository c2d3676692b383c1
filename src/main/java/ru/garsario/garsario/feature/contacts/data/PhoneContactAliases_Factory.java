/*
 * Builds PhoneContactAliases from a Retrofit, an AuthRepository source and a JsonDiskCache. get()
 * resolves the Retrofit and cache providers immediately but forwards the auth provider itself. As
 * a result, newInstance and the constructor receive a javax.inject.Provider rather than an
 * AuthRepository.
 */
package ru.garsario.garsario.feature.contacts.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class PhoneContactAliases_Factory implements Factory<PhoneContactAliases> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private PhoneContactAliases_Factory(Provider<Retrofit> retrofitProvider,
      Provider<AuthRepository> authProvider, Provider<JsonDiskCache> diskProvider) {
    this.retrofitProvider = retrofitProvider;
    this.authProvider = authProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public PhoneContactAliases get() {
    // Because authProvider is passed unresolved, no AuthRepository is obtained when this object is
    // created. PhoneContactAliases gets one only when it calls get() on that provider. This
    // compiles because the dagger.internal Provider held here is accepted where
    // javax.inject.Provider is expected.
    return newInstance(retrofitProvider.get(), authProvider, diskProvider.get());
  }

  public static PhoneContactAliases_Factory create(Provider<Retrofit> retrofitProvider,
      Provider<AuthRepository> authProvider, Provider<JsonDiskCache> diskProvider) {
    return new PhoneContactAliases_Factory(retrofitProvider, authProvider, diskProvider);
  }

  public static PhoneContactAliases newInstance(Retrofit retrofit,
      javax.inject.Provider<AuthRepository> auth, JsonDiskCache disk) {
    return new PhoneContactAliases(retrofit, auth, disk);
  }
}
