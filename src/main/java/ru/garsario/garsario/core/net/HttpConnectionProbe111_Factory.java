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
public final class HttpConnectionProbe111_Factory implements Factory<HttpConnectionProbe111> {
  private final Provider<OkHttpClient> bareProvider;

  private HttpConnectionProbe111_Factory(Provider<OkHttpClient> bareProvider) {
    this.bareProvider = bareProvider;
  }

  @Override
  public HttpConnectionProbe111 get() {
    // The client is requested on every get(). Whether probes share one client depends on the scope
    // of that named binding.
    return newInstance(bareProvider.get());
  }

  public static HttpConnectionProbe111_Factory create(Provider<OkHttpClient> bareProvider) {
    return new HttpConnectionProbe111_Factory(bareProvider);
  }

  public static HttpConnectionProbe111 newInstance(OkHttpClient bare) {
    return new HttpConnectionProbe111(bare);
  }
}
