/*
 * Creates MediaFileOpener objects from an OkHttpClient and a ChatPlayerCache. create() only stores
 * the two providers and does no lookup. get() resolves both on every call and passes them straight
 * to newInstance(). The Singleton scope is recorded only as metadata, and this class caches
 * nothing, so keeping one opener per component relies on how the component wraps this factory.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache;

/**
 * The recorded Named qualifier means that one of the injected values must come from a binding
 * registered under a name, not from an unqualified binding of the same type.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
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
public final class MediaFileOpener_Factory implements Factory<MediaFileOpener> {
  private final Provider<OkHttpClient> httpProvider;

  private final Provider<ChatPlayerCache> playerCacheProvider;

  private MediaFileOpener_Factory(Provider<OkHttpClient> httpProvider,
      Provider<ChatPlayerCache> playerCacheProvider) {
    this.httpProvider = httpProvider;
    this.playerCacheProvider = playerCacheProvider;
  }

  @Override
  public MediaFileOpener get() {
    // The client is fetched before the cache, matching newInstance's parameter order; if either
    // provider throws, no MediaFileOpener is created.
    return newInstance(httpProvider.get(), playerCacheProvider.get());
  }

  public static MediaFileOpener_Factory create(Provider<OkHttpClient> httpProvider,
      Provider<ChatPlayerCache> playerCacheProvider) {
    return new MediaFileOpener_Factory(httpProvider, playerCacheProvider);
  }

  public static MediaFileOpener newInstance(OkHttpClient http, ChatPlayerCache playerCache) {
    return new MediaFileOpener(http, playerCache);
  }
}
