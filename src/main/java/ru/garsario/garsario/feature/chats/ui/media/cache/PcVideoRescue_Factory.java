/*
 * Creates PcVideoRescue objects that take a ChatPlayerCache, which is fetched from the stored
 * provider each time get() runs, not when create runs.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PcVideoRescue_Factory implements Factory<PcVideoRescue> {
  private final Provider<ChatPlayerCache> cacheProvider;

  private PcVideoRescue_Factory(Provider<ChatPlayerCache> cacheProvider) {
    this.cacheProvider = cacheProvider;
  }

  @Override
  public PcVideoRescue get() {
    // Nothing is kept here, so repeated get() calls build separate PcVideoRescue objects even
    // though the scope metadata names Singleton.
    return newInstance(cacheProvider.get());
  }

  public static PcVideoRescue_Factory create(Provider<ChatPlayerCache> cacheProvider) {
    return new PcVideoRescue_Factory(cacheProvider);
  }

  public static PcVideoRescue newInstance(ChatPlayerCache cache) {
    return new PcVideoRescue(cache);
  }
}
