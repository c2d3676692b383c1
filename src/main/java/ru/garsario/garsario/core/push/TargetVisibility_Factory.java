/*
 * Dagger factory that builds TargetVisibility from a TokenStorage provider, so each instance's
 * counter is guarded by the storage object it receives.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TargetVisibility_Factory implements Factory<TargetVisibility> {
  private final Provider<TokenStorage> tokensProvider;

  private TargetVisibility_Factory(Provider<TokenStorage> tokensProvider) {
    this.tokensProvider = tokensProvider;
  }

  @Override
  public TargetVisibility get() {
    // Each call asks the provider again. If the provider hands out one shared storage, successive
    // instances share that lock but keep separate counters.
    return newInstance(tokensProvider.get());
  }

  // Unlike the no-argument factories, this one is not shared. Each create() call wraps the given
  // provider in a new factory object.
  public static TargetVisibility_Factory create(Provider<TokenStorage> tokensProvider) {
    return new TargetVisibility_Factory(tokensProvider);
  }

  public static TargetVisibility newInstance(TokenStorage tokens) {
    // Uses the injected TokenStorage constructor, never the one without arguments.
    return new TargetVisibility(tokens);
  }
}
