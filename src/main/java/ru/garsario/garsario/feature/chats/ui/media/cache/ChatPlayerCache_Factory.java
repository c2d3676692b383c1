/*
 * Supplies ChatPlayerCache objects built around an OkHttpClient read from the stored provider. The
 * Singleton scope metadata describes the binding, but get() itself keeps no instance and builds a
 * new cache on each call.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

/**
 * The Named qualifier metadata records that the OkHttpClient binding used here is picked out by a
 * javax.inject.Named name.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ChatPlayerCache_Factory implements Factory<ChatPlayerCache> {
  private final Provider<OkHttpClient> httpProvider;

  private ChatPlayerCache_Factory(Provider<OkHttpClient> httpProvider) {
    this.httpProvider = httpProvider;
  }

  @Override
  public ChatPlayerCache get() {
    return newInstance(httpProvider.get());
  }

  public static ChatPlayerCache_Factory create(Provider<OkHttpClient> httpProvider) {
    return new ChatPlayerCache_Factory(httpProvider);
  }

  public static ChatPlayerCache newInstance(OkHttpClient http) {
    return new ChatPlayerCache(http);
  }
}
