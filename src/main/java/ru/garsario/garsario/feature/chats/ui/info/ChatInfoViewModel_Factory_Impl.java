/*
 * Adapts ChatInfoViewModel_Factory to the ChatInfoViewModel.Factory interface, so a caller holding
 * only a route can get a view model: create(route) forwards to the delegate's get(route). Both
 * static methods wrap a single adapter in an InstanceFactory, which hands back that same adapter
 * on every get.
 */
package ru.garsario.garsario.feature.chats.ui.info;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import ru.garsario.garsario.app.nav.ChatInfoRoute;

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
public final class ChatInfoViewModel_Factory_Impl implements ChatInfoViewModel.Factory {
  private final ChatInfoViewModel_Factory delegateFactory;

  ChatInfoViewModel_Factory_Impl(ChatInfoViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ChatInfoViewModel create(ChatInfoRoute route) {
    return delegateFactory.get(route);
  }

  // Differs from createFactoryProvider below only in returning the javax.inject Provider type
  // instead of the dagger.internal one.
  public static Provider<ChatInfoViewModel.Factory> create(
      ChatInfoViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatInfoViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ChatInfoViewModel.Factory> createFactoryProvider(
      ChatInfoViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatInfoViewModel_Factory_Impl(delegateFactory));
  }
}
