/*
 * Dagger factory for AuthCallIdentity; it holds the AuthRepository provider given to create() and
 * builds an unscoped identity object on each get().
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class AuthCallIdentity_Factory implements Factory<AuthCallIdentity> {
  private final Provider<AuthRepository> authProvider;

  private AuthCallIdentity_Factory(Provider<AuthRepository> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public AuthCallIdentity get() {
    // The provider goes to AuthCallIdentity unresolved, so the repository is looked up only when
    // that object calls get() on it, not at construction.
    return newInstance(authProvider);
  }

  public static AuthCallIdentity_Factory create(Provider<AuthRepository> authProvider) {
    return new AuthCallIdentity_Factory(authProvider);
  }

  public static AuthCallIdentity newInstance(javax.inject.Provider<AuthRepository> auth) {
    return new AuthCallIdentity(auth);
  }
}
