/*
 * Creates a CrestImagePreparer around a coroutine dispatcher taken from the stored provider, and
 * builds a new preparer on every get().
 */
package ru.garsario.garsario.feature.families.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * CoroutineDispatcher is the only dependency, so the IoDispatcher qualifier listed here applies to
 * it. That dispatcher must be supplied under this qualifier, not as a plain dispatcher binding.
 */
@ScopeMetadata
@QualifierMetadata("ru.garsario.garsario.core.di.IoDispatcher")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CrestImagePreparer_Factory implements Factory<CrestImagePreparer> {
  private final Provider<CoroutineDispatcher> ioProvider;

  private CrestImagePreparer_Factory(Provider<CoroutineDispatcher> ioProvider) {
    this.ioProvider = ioProvider;
  }

  @Override
  public CrestImagePreparer get() {
    return newInstance(ioProvider.get());
  }

  public static CrestImagePreparer_Factory create(Provider<CoroutineDispatcher> ioProvider) {
    return new CrestImagePreparer_Factory(ioProvider);
  }

  public static CrestImagePreparer newInstance(CoroutineDispatcher io) {
    return new CrestImagePreparer(io);
  }
}
