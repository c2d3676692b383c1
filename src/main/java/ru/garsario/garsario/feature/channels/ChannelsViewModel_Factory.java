/*
 * Creates ChannelsViewModel from nine dependencies: the channels and feed APIs, photo preparation,
 * auth, the socket service, reported content, channel headers, the saved state handle and the
 * resumable uploader. get() resolves every provider at call time and forwards the results through
 * newInstance to the constructor in a fixed order. The scope metadata is empty, so the binding is
 * unscoped and each get() builds a new view model.
 */
package ru.garsario.garsario.feature.channels;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.runtime.ResumableUploader;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.feed.data.FeedApi;
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep;
import ru.garsario.garsario.feature.safety.data.ReportedContent;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ChannelsViewModel_Factory implements Factory<ChannelsViewModel> {
  private final Provider<ChannelsApi> apiProvider;

  private final Provider<FeedApi> feedProvider;

  private final Provider<PostPhotoPrep> photosProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ReportedContent> reportedProvider;

  private final Provider<ChannelHeaders> headersProvider;

  // SavedStateHandle comes from a provider like the other dependencies, so the view model receives
  // whichever handle that binding returns when get() runs.
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ResumableUploader> resumableProvider;

  private ChannelsViewModel_Factory(Provider<ChannelsApi> apiProvider,
      Provider<FeedApi> feedProvider, Provider<PostPhotoPrep> photosProvider,
      Provider<AuthRepository> authProvider, Provider<SocketService> socketProvider,
      Provider<ReportedContent> reportedProvider, Provider<ChannelHeaders> headersProvider,
      Provider<SavedStateHandle> savedStateProvider,
      Provider<ResumableUploader> resumableProvider) {
    this.apiProvider = apiProvider;
    this.feedProvider = feedProvider;
    this.photosProvider = photosProvider;
    this.authProvider = authProvider;
    this.socketProvider = socketProvider;
    this.reportedProvider = reportedProvider;
    this.headersProvider = headersProvider;
    this.savedStateProvider = savedStateProvider;
    this.resumableProvider = resumableProvider;
  }

  @Override
  public ChannelsViewModel get() {
    // Providers are resolved left to right in constructor order. If any provider throws, the
    // exception leaves get() before the view model is constructed, and nothing is returned.
    return newInstance(apiProvider.get(), feedProvider.get(), photosProvider.get(), authProvider.get(), socketProvider.get(), reportedProvider.get(), headersProvider.get(), savedStateProvider.get(), resumableProvider.get());
  }

  public static ChannelsViewModel_Factory create(Provider<ChannelsApi> apiProvider,
      Provider<FeedApi> feedProvider, Provider<PostPhotoPrep> photosProvider,
      Provider<AuthRepository> authProvider, Provider<SocketService> socketProvider,
      Provider<ReportedContent> reportedProvider, Provider<ChannelHeaders> headersProvider,
      Provider<SavedStateHandle> savedStateProvider,
      Provider<ResumableUploader> resumableProvider) {
    // create only stores the providers, and nothing is resolved until get() is called.
    return new ChannelsViewModel_Factory(apiProvider, feedProvider, photosProvider, authProvider, socketProvider, reportedProvider, headersProvider, savedStateProvider, resumableProvider);
  }

  // Static path for callers that already hold the instances. Every parameter has a distinct type,
  // so passing them in the wrong order fails to compile rather than silently swapping
  // dependencies.
  public static ChannelsViewModel newInstance(ChannelsApi api, FeedApi feed, PostPhotoPrep photos,
      AuthRepository auth, SocketService socket, ReportedContent reported,
      ChannelHeaders headers, SavedStateHandle savedState, ResumableUploader resumable) {
    return new ChannelsViewModel(api, feed, photos, auth, socket, reported, headers, savedState, resumable);
  }
}
