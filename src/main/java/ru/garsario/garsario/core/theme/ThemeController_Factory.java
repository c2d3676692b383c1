/*
 * Builds ThemeController objects from two providers, one for LocalSettings and one for a
 * CoroutineScope. create() captures the providers, and get() resolves both and hands them to
 * newInstance(), which calls the constructor directly. No object is kept between calls, so each
 * get() yields a new ThemeController.
 */
package ru.garsario.garsario.core.theme;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.storage.LocalSettings;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ThemeController_Factory implements Factory<ThemeController> {
  private final Provider<LocalSettings> settingsProvider;

  private final Provider<CoroutineScope> scopeProvider;

  // Private, so a factory can be obtained only through create().
  private ThemeController_Factory(Provider<LocalSettings> settingsProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.settingsProvider = settingsProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ThemeController get() {
    // Java evaluates arguments left to right, so settings is resolved before scope on every call.
    return newInstance(settingsProvider.get(), scopeProvider.get());
  }

  public static ThemeController_Factory create(Provider<LocalSettings> settingsProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ThemeController_Factory(settingsProvider, scopeProvider);
  }

  public static ThemeController newInstance(LocalSettings settings, CoroutineScope scope) {
    return new ThemeController(settings, scope);
  }
}
