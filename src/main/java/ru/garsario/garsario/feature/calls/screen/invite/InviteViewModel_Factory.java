/*
 * Creates an InviteViewModel from a CallEngine and an InvitePeopleSource, fetching each from its
 * provider at the moment get() is called.
 */
package ru.garsario.garsario.feature.calls.screen.invite;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.engine.CallEngine;

/**
 * The scope metadata is empty, so the binding is unscoped and each get() builds a new view model.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class InviteViewModel_Factory implements Factory<InviteViewModel> {
  private final Provider<CallEngine> engineProvider;

  private final Provider<InvitePeopleSource> sourceProvider;

  private InviteViewModel_Factory(Provider<CallEngine> engineProvider,
      Provider<InvitePeopleSource> sourceProvider) {
    this.engineProvider = engineProvider;
    this.sourceProvider = sourceProvider;
  }

  @Override
  public InviteViewModel get() {
    return newInstance(engineProvider.get(), sourceProvider.get());
  }

  public static InviteViewModel_Factory create(Provider<CallEngine> engineProvider,
      Provider<InvitePeopleSource> sourceProvider) {
    return new InviteViewModel_Factory(engineProvider, sourceProvider);
  }

  // Static entry point that bypasses the providers. Arguments must follow the constructor's order,
  // engine first and then source.
  public static InviteViewModel newInstance(CallEngine engine, InvitePeopleSource source) {
    return new InviteViewModel(engine, source);
  }
}
