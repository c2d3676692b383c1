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
public final class HistoryBoundary076_Factory implements Factory<HistoryBoundary076> {
  @Override
  public HistoryBoundary076 get() {
    return newInstance();
  }

  // With no dependencies, one factory serves all callers. The holder class loads on first call, so
  // INSTANCE is created lazily and thread-safely, yet get() still builds a new object each time.
  public static HistoryBoundary076_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HistoryBoundary076 newInstance() {
    return new HistoryBoundary076();
  }

  private static final class InstanceHolder {
    static final HistoryBoundary076_Factory INSTANCE = new HistoryBoundary076_Factory();
  }
}
