/*
 * Constructs ChatInfoRepository from the network API, the JSON disk cache and the messages DAO.
 * create captures the three providers, and get() resolves each one and passes the results to
 * newInstance, which calls the constructor in the same positional order.
 */
package ru.garsario.garsario.feature.chats.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatInfoRepository_Factory implements Factory<ChatInfoRepository> {
  private final Provider<ChatInfoApi> apiProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<MessagesDao> messagesDaoProvider;

  private ChatInfoRepository_Factory(Provider<ChatInfoApi> apiProvider,
      Provider<JsonDiskCache> diskProvider, Provider<MessagesDao> messagesDaoProvider) {
    this.apiProvider = apiProvider;
    this.diskProvider = diskProvider;
    this.messagesDaoProvider = messagesDaoProvider;
  }

  // All three dependencies are obtained before the repository exists, so building any of them
  // cannot require this repository without forming a cycle. Each call returns a new repository.
  @Override
  public ChatInfoRepository get() {
    return newInstance(apiProvider.get(), diskProvider.get(), messagesDaoProvider.get());
  }

  public static ChatInfoRepository_Factory create(Provider<ChatInfoApi> apiProvider,
      Provider<JsonDiskCache> diskProvider, Provider<MessagesDao> messagesDaoProvider) {
    return new ChatInfoRepository_Factory(apiProvider, diskProvider, messagesDaoProvider);
  }

  // Parameter order mirrors the ChatInfoRepository constructor, so reordering here must be matched
  // there.
  public static ChatInfoRepository newInstance(ChatInfoApi api, JsonDiskCache disk,
      MessagesDao messagesDao) {
    return new ChatInfoRepository(api, disk, messagesDao);
  }
}
