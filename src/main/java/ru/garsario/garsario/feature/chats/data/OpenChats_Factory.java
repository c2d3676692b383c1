/*
 * Supplies OpenChats objects, which take no dependencies. get() and newInstance() both make a new
 * one per call, while create() always returns one shared factory.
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
public final class OpenChats_Factory implements Factory<OpenChats> {
  @Override
  public OpenChats get() {
    return newInstance();
  }

  public static OpenChats_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OpenChats newInstance() {
    return new OpenChats();
  }

  // Initialised on the first create() call, so the factory object is built once.
  private static final class InstanceHolder {
    static final OpenChats_Factory INSTANCE = new OpenChats_Factory();
  }
}
