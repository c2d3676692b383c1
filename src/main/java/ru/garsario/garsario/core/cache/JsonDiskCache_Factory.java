/*
 * Dagger factory for JsonDiskCache: create() stores the AuthRepository provider, and get() hands
 * that provider itself to the cache constructor.
 */
package ru.garsario.garsario.core.cache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class JsonDiskCache_Factory implements Factory<JsonDiskCache> {
  private final Provider<AuthRepository> authProvider;

  private JsonDiskCache_Factory(Provider<AuthRepository> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public JsonDiskCache get() {
    // The provider is passed unresolved, so no AuthRepository is obtained while the cache is
    // built; JsonDiskCache decides when to call get() on it.
    return newInstance(authProvider);
  }

  public static JsonDiskCache_Factory create(Provider<AuthRepository> authProvider) {
    return new JsonDiskCache_Factory(authProvider);
  }

  public static JsonDiskCache newInstance(javax.inject.Provider<AuthRepository> auth) {
    return new JsonDiskCache(auth);
  }
}
