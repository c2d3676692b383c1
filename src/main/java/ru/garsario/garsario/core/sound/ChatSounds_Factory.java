/*
 * Supplies ChatSounds objects through one shared, dependency-free factory whose get() constructs a
 * new ChatSounds on each call.
 */
package ru.garsario.garsario.core.sound;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ChatSounds_Factory implements Factory<ChatSounds> {
  @Override
  public ChatSounds get() {
    return newInstance();
  }

  public static ChatSounds_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ChatSounds newInstance() {
    return new ChatSounds();
  }

  /**
   * The nested holder delays creating the shared factory until create() first touches it, and
   * class initialization guarantees that creation happens once.
   */
  private static final class InstanceHolder {
    static final ChatSounds_Factory INSTANCE = new ChatSounds_Factory();
  }
}
