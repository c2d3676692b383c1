/*
 * Builds LocalSettings from a CoroutineScope, its only dependency. The factory keeps the scope
 * provider passed to create(). On each get() it resolves the scope and passes it to the
 * constructor through newInstance(). The annotation records the ApplicationScope qualifier that
 * selects which scope binding is injected.
 */
package ru.garsario.garsario.core.storage;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
public final class LocalSettings_Factory implements Factory<LocalSettings> {
  private final Provider<CoroutineScope> scopeProvider;

  private LocalSettings_Factory(Provider<CoroutineScope> scopeProvider) {
    this.scopeProvider = scopeProvider;
  }

  @Override
  public LocalSettings get() {
    return newInstance(scopeProvider.get());
  }

  public static LocalSettings_Factory create(Provider<CoroutineScope> scopeProvider) {
    return new LocalSettings_Factory(scopeProvider);
  }

  public static LocalSettings newInstance(CoroutineScope scope) {
    return new LocalSettings(scope);
  }
}
