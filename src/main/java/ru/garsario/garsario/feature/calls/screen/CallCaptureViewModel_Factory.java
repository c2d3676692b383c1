/*
 * Supplies CallCaptureViewModel instances from five providers: an auth repository, a call engine,
 * a chats DAO, a chat list repository and a chat outbox. get() fetches one value per provider and
 * hands them to newInstance(). newInstance() only forwards its arguments to the constructor, so it
 * can also be called directly with arguments built by hand.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatOutbox;
import ru.garsario.garsario.feature.chats.data.db.ChatsDao;

/**
 * No scope is recorded, and get() constructs a new view model on each call without caching.
 */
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
public final class CallCaptureViewModel_Factory implements Factory<CallCaptureViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<CallEngine> callsProvider;

  private final Provider<ChatsDao> daoProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<ChatOutbox> outboxProvider;

  // The constructor is private so that create() is the single entry point. The fields keep the
  // providers themselves, not their values, so values are fetched again on every get().
  private CallCaptureViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<CallEngine> callsProvider, Provider<ChatsDao> daoProvider,
      Provider<ChatListRepository> chatsProvider, Provider<ChatOutbox> outboxProvider) {
    this.authProvider = authProvider;
    this.callsProvider = callsProvider;
    this.daoProvider = daoProvider;
    this.chatsProvider = chatsProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public CallCaptureViewModel get() {
    // Values are fetched left to right in parameter order and passed by position. Reordering the
    // fields or parameters needs matching changes in the constructor, create(), newInstance() and
    // the constructor call.
    return newInstance(authProvider.get(), callsProvider.get(), daoProvider.get(), chatsProvider.get(), outboxProvider.get());
  }

  public static CallCaptureViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<CallEngine> callsProvider, Provider<ChatsDao> daoProvider,
      Provider<ChatListRepository> chatsProvider, Provider<ChatOutbox> outboxProvider) {
    return new CallCaptureViewModel_Factory(authProvider, callsProvider, daoProvider, chatsProvider, outboxProvider);
  }

  public static CallCaptureViewModel newInstance(AuthRepository auth, CallEngine calls,
      ChatsDao dao, ChatListRepository chats, ChatOutbox outbox) {
    return new CallCaptureViewModel(auth, calls, dao, chats, outbox);
  }
}
