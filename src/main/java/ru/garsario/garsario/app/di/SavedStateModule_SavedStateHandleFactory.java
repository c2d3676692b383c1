/*
 * Supplies a SavedStateHandle by calling savedStateHandle on the SavedStateModule instance. That
 * method takes no inputs, so the factory holds no state, and create() hands every caller the one
 * shared factory.
 */
package ru.garsario.garsario.app.di;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SavedStateModule_SavedStateHandleFactory implements Factory<SavedStateHandle> {
  @Override
  public SavedStateHandle get() {
    return savedStateHandle();
  }

  public static SavedStateModule_SavedStateHandleFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SavedStateHandle savedStateHandle() {
    // A null from the module method throws a NullPointerException here instead of reaching the
    // injection site.
    return Preconditions.checkNotNullFromProvides(SavedStateModule.INSTANCE.savedStateHandle());
  }

  private static final class InstanceHolder {
    static final SavedStateModule_SavedStateHandleFactory INSTANCE = new SavedStateModule_SavedStateHandleFactory();
  }
}
