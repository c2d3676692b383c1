/*
 * Builds EventBadges from three injected dependencies: an EventsRepository, LocalSettings and a
 * CoroutineScope. create() stores the providers, and get() resolves them in constructor order and
 * hands them to newInstance, which calls the constructor directly. newInstance can also be called
 * with ready-made arguments, without any providers.
 */
package ru.garsario.garsario.feature.events.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.storage.LocalSettings;

/**
 * The singleton scope is only recorded as metadata. get() itself creates a new EventBadges on
 * every call, so sharing one instance depends on the code that wraps this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class EventBadges_Factory implements Factory<EventBadges> {
  private final Provider<EventsRepository> repoProvider;

  private final Provider<LocalSettings> settingsProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private EventBadges_Factory(Provider<EventsRepository> repoProvider,
      Provider<LocalSettings> settingsProvider, Provider<CoroutineScope> scopeProvider) {
    this.repoProvider = repoProvider;
    this.settingsProvider = settingsProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public EventBadges get() {
    // The providers are queried left to right on each call rather than when the factory is
    // created, so their values are obtained only when an EventBadges is actually requested.
    return newInstance(repoProvider.get(), settingsProvider.get(), scopeProvider.get());
  }

  public static EventBadges_Factory create(Provider<EventsRepository> repoProvider,
      Provider<LocalSettings> settingsProvider, Provider<CoroutineScope> scopeProvider) {
    return new EventBadges_Factory(repoProvider, settingsProvider, scopeProvider);
  }

  public static EventBadges newInstance(EventsRepository repo, LocalSettings settings,
      CoroutineScope scope) {
    return new EventBadges(repo, settings, scope);
  }
}
