/*
 * Dagger factory that builds ShellBadges from six dependencies: the chat list, reads, auth, app
 * badge, app visibility and a coroutine scope. create stores the six providers, and each call to
 * get asks every provider for a value and passes the results to newInstance, which calls the
 * constructor. The factory keeps no instance, so get returns a new ShellBadges each time, and the
 * Singleton marker in ScopeMetadata causes no caching inside this class.
 */
package ru.garsario.garsario.feature.shell;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.badge.AppBadge;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ShellBadges_Factory implements Factory<ShellBadges> {
  // Providers are held unresolved, so dependencies are looked up only when get runs, not when the
  // factory is created.
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<AppBadge> appBadgeProvider;

  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ShellBadges_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<ReadsRepository> readsProvider, Provider<AuthRepository> authProvider,
      Provider<AppBadge> appBadgeProvider, Provider<AppVisibility> visibilityProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.chatsProvider = chatsProvider;
    this.readsProvider = readsProvider;
    this.authProvider = authProvider;
    this.appBadgeProvider = appBadgeProvider;
    this.visibilityProvider = visibilityProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ShellBadges get() {
    // Java evaluates arguments left to right, so the providers are queried in the constructor's
    // parameter order, each once per call.
    return newInstance(chatsProvider.get(), readsProvider.get(), authProvider.get(), appBadgeProvider.get(), visibilityProvider.get(), scopeProvider.get());
  }

  public static ShellBadges_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<ReadsRepository> readsProvider, Provider<AuthRepository> authProvider,
      Provider<AppBadge> appBadgeProvider, Provider<AppVisibility> visibilityProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ShellBadges_Factory(chatsProvider, readsProvider, authProvider, appBadgeProvider, visibilityProvider, scopeProvider);
  }

  // Lets callers pass ready dependencies directly instead of going through the providers.
  public static ShellBadges newInstance(ChatListRepository chats, ReadsRepository reads,
      AuthRepository auth, AppBadge appBadge, AppVisibility visibility, CoroutineScope scope) {
    return new ShellBadges(chats, reads, auth, appBadge, visibility, scope);
  }
}
