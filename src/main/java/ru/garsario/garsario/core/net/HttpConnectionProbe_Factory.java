/*
 * Supplies HttpConnectionProbe instances to Dagger. It pulls the named OkHttpClient from a
 * provider and passes it to the injectable constructor, which fixes the probe url.
 */
package ru.garsario.garsario.core.net;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

/**
 * The Named qualifier means the OkHttpClient comes from a specifically named binding rather than
 * an unqualified client.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class HttpConnectionProbe_Factory implements Factory<HttpConnectionProbe> {
  private final Provider<OkHttpClient> bareProvider;

  // Private, so instances come only from create.
  private HttpConnectionProbe_Factory(Provider<OkHttpClient> bareProvider) {
    this.bareProvider = bareProvider;
  }

  @Override
  public HttpConnectionProbe get() {
    // The client is requested on every get(). Whether probes share one client depends on the scope
    // of that named binding.
    return newInstance(bareProvider.get());
  }

  // Returns a new factory on each call, unlike the shared holder instance used for InternetWatch.
  public static HttpConnectionProbe_Factory create(Provider<OkHttpClient> bareProvider) {
    return new HttpConnectionProbe_Factory(bareProvider);
  }

  // Calls the one-argument constructor, so the probe always targets the fixed version endpoint
  // rather than a url the caller chooses.
  public static HttpConnectionProbe newInstance(OkHttpClient bare) {
    return new HttpConnectionProbe(bare);
  }
}
