/*
 * Creates DesktopCallAudio objects by taking a WebRtcBackend from its provider and passing it to
 * the constructor. Each get resolves the provider again and builds a new instance; the singleton
 * scope metadata describes the binding and does not mean this factory caches anything.
 */
package ru.garsario.garsario.core.calls.platform;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.engine.WebRtcBackend;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DesktopCallAudio_Factory implements Factory<DesktopCallAudio> {
  private final Provider<WebRtcBackend> rtcProvider;

  private DesktopCallAudio_Factory(Provider<WebRtcBackend> rtcProvider) {
    this.rtcProvider = rtcProvider;
  }

  @Override
  public DesktopCallAudio get() {
    return newInstance(rtcProvider.get());
  }

  public static DesktopCallAudio_Factory create(Provider<WebRtcBackend> rtcProvider) {
    // Stores the provider without resolving it, so the backend is not requested until the first
    // get.
    return new DesktopCallAudio_Factory(rtcProvider);
  }

  // Builds directly from an already-resolved backend and skips the provider.
  public static DesktopCallAudio newInstance(WebRtcBackend rtc) {
    return new DesktopCallAudio(rtc);
  }
}
