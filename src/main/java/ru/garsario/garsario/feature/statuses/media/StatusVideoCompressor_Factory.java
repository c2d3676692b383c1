/*
 * Builds StatusVideoCompressor around a StatusMedia. get resolves the media provider on every call
 * and passes the result to newInstance, so each compressor receives whatever StatusMedia the
 * provider supplies.
 */
package ru.garsario.garsario.feature.statuses.media;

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
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class StatusVideoCompressor_Factory implements Factory<StatusVideoCompressor> {
  // Stored unresolved, so StatusMedia is fetched only when a compressor is built, not when create
  // runs.
  private final Provider<StatusMedia> mediaProvider;

  private StatusVideoCompressor_Factory(Provider<StatusMedia> mediaProvider) {
    this.mediaProvider = mediaProvider;
  }

  @Override
  public StatusVideoCompressor get() {
    return newInstance(mediaProvider.get());
  }

  public static StatusVideoCompressor_Factory create(Provider<StatusMedia> mediaProvider) {
    return new StatusVideoCompressor_Factory(mediaProvider);
  }

  public static StatusVideoCompressor newInstance(StatusMedia media) {
    return new StatusVideoCompressor(media);
  }
}
