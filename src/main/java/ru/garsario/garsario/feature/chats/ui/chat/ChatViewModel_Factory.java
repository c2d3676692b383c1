/*
 * Holds the injected dependencies of ChatViewModel and combines them with a ChatRoute supplied at
 * call time. It does not implement Factory, because get needs an argument that no provider can
 * supply. ChatViewModel_Factory_Impl wraps it to expose the ChatViewModel.Factory interface.
 * QualifierMetadata records that one dependency carries the ApplicationScope qualifier.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.app.nav.ChatRoute;

@ScopeMetadata
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChatViewModel_Factory {
  private final Provider<ChatScreenGateway> gwProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private final Provider<ChatQuoteResolver> quoteResolverProvider;

  private ChatViewModel_Factory(Provider<ChatScreenGateway> gwProvider,
      Provider<CoroutineScope> appScopeProvider,
      Provider<ChatQuoteResolver> quoteResolverProvider) {
    this.gwProvider = gwProvider;
    this.appScopeProvider = appScopeProvider;
    this.quoteResolverProvider = quoteResolverProvider;
  }

  // The route comes from the caller, while the gateway, scope and resolver are pulled from their
  // providers on every call. Each call therefore builds a separate view model bound to the given
  // route.
  public ChatViewModel get(ChatRoute route) {
    return newInstance(route, gwProvider.get(), appScopeProvider.get(), quoteResolverProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<ChatScreenGateway> gwProvider,
      Provider<CoroutineScope> appScopeProvider,
      Provider<ChatQuoteResolver> quoteResolverProvider) {
    return new ChatViewModel_Factory(gwProvider, appScopeProvider, quoteResolverProvider);
  }

  public static ChatViewModel newInstance(ChatRoute route, ChatScreenGateway gw,
      CoroutineScope appScope, ChatQuoteResolver quoteResolver) {
    return new ChatViewModel(route, gw, appScope, quoteResolver);
  }
}
