/*
 * Adapts ChatViewModel_Factory to the ChatViewModel.Factory interface: create(route) forwards to
 * the delegate's get(route). The two static methods each wrap a new adapter in an InstanceFactory,
 * whose get returns that same adapter every time.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import ru.garsario.garsario.app.nav.ChatRoute;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChatViewModel_Factory_Impl implements ChatViewModel.Factory {
  private final ChatViewModel_Factory delegateFactory;

  ChatViewModel_Factory_Impl(ChatViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ChatViewModel create(ChatRoute route) {
    return delegateFactory.get(route);
  }

  public static Provider<ChatViewModel.Factory> create(ChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatViewModel_Factory_Impl(delegateFactory));
  }

  // Does the same as the create above, but is typed as dagger.internal.Provider instead of
  // javax.inject.Provider, for callers that use Dagger's own provider type.
  public static dagger.internal.Provider<ChatViewModel.Factory> createFactoryProvider(
      ChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatViewModel_Factory_Impl(delegateFactory));
  }
}
