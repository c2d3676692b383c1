/*
 * Assembles a GalleryServicesHolder from a MessagesRepository, a MediaFavorites and a
 * GalleryFiles. create() stores the three providers. get() resolves them in that order and passes
 * the values to newInstance(). No scope is recorded, so each get() yields a new holder. The
 * MediaFavorites and GalleryFiles factories carry Singleton scope metadata, so separate holders
 * may end up sharing those two objects.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.MessagesRepository;

@ScopeMetadata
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
public final class GalleryServicesHolder_Factory implements Factory<GalleryServicesHolder> {
  private final Provider<MessagesRepository> repoProvider;

  private final Provider<MediaFavorites> favsProvider;

  private final Provider<GalleryFiles> galleryFilesProvider;

  private GalleryServicesHolder_Factory(Provider<MessagesRepository> repoProvider,
      Provider<MediaFavorites> favsProvider, Provider<GalleryFiles> galleryFilesProvider) {
    this.repoProvider = repoProvider;
    this.favsProvider = favsProvider;
    this.galleryFilesProvider = galleryFilesProvider;
  }

  @Override
  public GalleryServicesHolder get() {
    // Each holder costs three provider calls; a failure in any of them aborts construction before
    // the GalleryServicesHolder constructor runs.
    return newInstance(repoProvider.get(), favsProvider.get(), galleryFilesProvider.get());
  }

  public static GalleryServicesHolder_Factory create(Provider<MessagesRepository> repoProvider,
      Provider<MediaFavorites> favsProvider, Provider<GalleryFiles> galleryFilesProvider) {
    return new GalleryServicesHolder_Factory(repoProvider, favsProvider, galleryFilesProvider);
  }

  public static GalleryServicesHolder newInstance(MessagesRepository repo, MediaFavorites favs,
      GalleryFiles galleryFiles) {
    return new GalleryServicesHolder(repo, favs, galleryFiles);
  }
}
