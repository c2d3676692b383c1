/*
 * Dagger factory for HistoryBoundary's no-argument constructor, which opens the latest_sync_gaps
 * prefs file. The Singleton scope metadata lets the component keep one instance, even though get()
 * here always builds a new one.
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
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class HistoryBoundary_Factory implements Factory<HistoryBoundary> {
  @Override
  public HistoryBoundary get() {
    return newInstance();
  }

  // With no dependencies, one factory serves all callers. The holder class loads on first call, so
  // INSTANCE is created lazily and thread-safely, yet get() still builds a new object each time.
  public static HistoryBoundary_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  // Goes through the injected constructor, so AppDirs.prefs is called once per new instance.
  public static HistoryBoundary newInstance() {
    return new HistoryBoundary();
  }

  private static final class InstanceHolder {
    static final HistoryBoundary_Factory INSTANCE = new HistoryBoundary_Factory();
  }
}
