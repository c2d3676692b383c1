/*
 * Supplies OutboxFiles objects, which need no dependencies. Each get() or newInstance() call
 * constructs a fresh one, and create() returns the same shared factory every time.
 */
package ru.garsario.garsario.feature.chats.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class OutboxFiles_Factory implements Factory<OutboxFiles> {
  @Override
  public OutboxFiles get() {
    return newInstance();
  }

  public static OutboxFiles_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OutboxFiles newInstance() {
    return new OutboxFiles();
  }

  // Its static field is set when this holder is first loaded, on the first create() call.
  private static final class InstanceHolder {
    static final OutboxFiles_Factory INSTANCE = new OutboxFiles_Factory();
  }
}
