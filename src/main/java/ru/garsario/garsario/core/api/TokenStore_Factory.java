/*
 * Dagger Factory for TokenStore with no constructor arguments. Both get and newInstance construct
 * a fresh TokenStore, while create returns the single factory kept in InstanceHolder, which is
 * initialised when that holder is first loaded.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TokenStore_Factory implements Factory<TokenStore> {
  @Override
  public TokenStore get() {
    return newInstance();
  }

  public static TokenStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TokenStore newInstance() {
    return new TokenStore();
  }

  private static final class InstanceHolder {
    static final TokenStore_Factory INSTANCE = new TokenStore_Factory();
  }
}
