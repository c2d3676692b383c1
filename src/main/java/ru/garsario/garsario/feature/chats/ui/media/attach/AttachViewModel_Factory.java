/*
 * Builds AttachViewModel objects for injection: create stores three providers, and each get()
 * reads one OutboxFiles, one MediaPrepFiles and one AuthRepository from them and hands all three
 * to newInstance, which calls the constructor. The factory keeps no instance, so each get() yields
 * a fresh view model, and newInstance lets a caller that already holds the three objects skip the
 * providers.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.OutboxFiles;
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AttachViewModel_Factory implements Factory<AttachViewModel> {
  private final Provider<OutboxFiles> outboxProvider;

  private final Provider<MediaPrepFiles> filesProvider;

  private final Provider<AuthRepository> authProvider;

  private AttachViewModel_Factory(Provider<OutboxFiles> outboxProvider,
      Provider<MediaPrepFiles> filesProvider, Provider<AuthRepository> authProvider) {
    this.outboxProvider = outboxProvider;
    this.filesProvider = filesProvider;
    this.authProvider = authProvider;
  }

  @Override
  public AttachViewModel get() {
    // Java evaluates arguments left to right, so the outbox provider is asked first and auth last;
    // if one throws, the later ones are never called.
    return newInstance(outboxProvider.get(), filesProvider.get(), authProvider.get());
  }

  public static AttachViewModel_Factory create(Provider<OutboxFiles> outboxProvider,
      Provider<MediaPrepFiles> filesProvider, Provider<AuthRepository> authProvider) {
    return new AttachViewModel_Factory(outboxProvider, filesProvider, authProvider);
  }

  public static AttachViewModel newInstance(OutboxFiles outbox, MediaPrepFiles files,
      AuthRepository auth) {
    return new AttachViewModel(outbox, files, auth);
  }
}
