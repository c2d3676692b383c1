/*
 * Supplies the ChatInfoApi binding by pulling Retrofit from its provider on each get() and
 * delegating to provideChatInfoApi through ChatInfoModule's INSTANCE. The static
 * provideChatInfoApi lets callers reach the same path with a Retrofit they already hold.
 */
package ru.garsario.garsario.feature.chats.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatInfoModule_ProvideChatInfoApiFactory implements Factory<ChatInfoApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ChatInfoModule_ProvideChatInfoApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChatInfoApi get() {
    return provideChatInfoApi(retrofitProvider.get());
  }

  public static ChatInfoModule_ProvideChatInfoApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ChatInfoModule_ProvideChatInfoApiFactory(retrofitProvider);
  }

  // checkNotNullFromProvides throws a NullPointerException if the module returns null, so a
  // missing API fails at injection time rather than at first use.
  public static ChatInfoApi provideChatInfoApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(ChatInfoModule.INSTANCE.provideChatInfoApi(retrofit));
  }
}
