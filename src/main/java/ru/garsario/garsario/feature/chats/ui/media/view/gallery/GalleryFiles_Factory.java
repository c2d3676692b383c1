/*
 * Builds GalleryFiles from a MediaFileOpener and a ChatPlayerCache. Both are read through
 * providers on each get(), so building a GalleryFiles also triggers whatever the MediaFileOpener
 * binding needs, which in MediaFileOpener_Factory is an OkHttpClient plus a cache. The Singleton
 * scope is only metadata here, and caching the result is left to the component.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache;
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class GalleryFiles_Factory implements Factory<GalleryFiles> {
  private final Provider<MediaFileOpener> openerProvider;

  private final Provider<ChatPlayerCache> playerProvider;

  private GalleryFiles_Factory(Provider<MediaFileOpener> openerProvider,
      Provider<ChatPlayerCache> playerProvider) {
    this.openerProvider = openerProvider;
    this.playerProvider = playerProvider;
  }

  @Override
  public GalleryFiles get() {
    // The opener is resolved before the player; if either provider throws, construction stops and
    // no GalleryFiles exists.
    return newInstance(openerProvider.get(), playerProvider.get());
  }

  public static GalleryFiles_Factory create(Provider<MediaFileOpener> openerProvider,
      Provider<ChatPlayerCache> playerProvider) {
    return new GalleryFiles_Factory(openerProvider, playerProvider);
  }

  public static GalleryFiles newInstance(MediaFileOpener opener, ChatPlayerCache player) {
    return new GalleryFiles(opener, player);
  }
}
