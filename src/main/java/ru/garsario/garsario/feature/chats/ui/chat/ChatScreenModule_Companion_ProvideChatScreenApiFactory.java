/*
 * Turns a Retrofit instance into a ChatScreenApi by delegating to
 * ChatScreenModule.Companion.provideChatScreenApi. get resolves Retrofit from the stored provider,
 * and the static provideChatScreenApi wraps the module call in a null check.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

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
    "KotlinInternalInJava",
    "cast"
})
public final class ChatScreenModule_Companion_ProvideChatScreenApiFactory implements Factory<ChatScreenApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ChatScreenModule_Companion_ProvideChatScreenApiFactory(
      Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChatScreenApi get() {
    return provideChatScreenApi(retrofitProvider.get());
  }

  public static ChatScreenModule_Companion_ProvideChatScreenApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ChatScreenModule_Companion_ProvideChatScreenApiFactory(retrofitProvider);
  }

  public static ChatScreenApi provideChatScreenApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null. A
    // null API therefore fails here, at injection time, instead of later at first use.
    return Preconditions.checkNotNullFromProvides(ChatScreenModule.Companion.provideChatScreenApi(retrofit));
  }
}
