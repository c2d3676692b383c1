/*
 * Supplies the ChatsApi binding: get() takes Retrofit from its provider and hands it to
 * provideChatsApi through ChatsModule's INSTANCE. The static provideChatsApi exposes that same
 * path to callers already holding a Retrofit.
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
public final class ChatsModule_ProvideChatsApiFactory implements Factory<ChatsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ChatsModule_ProvideChatsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChatsApi get() {
    return provideChatsApi(retrofitProvider.get());
  }

  public static ChatsModule_ProvideChatsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ChatsModule_ProvideChatsApiFactory(retrofitProvider);
  }

  // checkNotNullFromProvides turns a null result from the module method into a
  // NullPointerException, because this binding is not declared nullable.
  public static ChatsApi provideChatsApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(ChatsModule.INSTANCE.provideChatsApi(retrofit));
  }
}
