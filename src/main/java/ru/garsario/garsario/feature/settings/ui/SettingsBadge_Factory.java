package ru.garsario.garsario.feature.settings.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.update.UpdateService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.safety.data.SafetyRepository;

/**
 * The type is marked Singleton, yet get itself constructs a new badge on every call. Sharing one
 * badge relies on the component caching this factory's result, and the ApplicationScope qualifier
 * belongs to the CoroutineScope input.
 */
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
public final class SettingsBadge_Factory implements Factory<SettingsBadge> {
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<UpdateService> updatesProvider;

  private final Provider<SafetyRepository> safetyProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private SettingsBadge_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<AuthRepository> authProvider, Provider<UpdateService> updatesProvider,
      Provider<SafetyRepository> safetyProvider, Provider<CoroutineScope> scopeProvider) {
    this.chatsProvider = chatsProvider;
    this.authProvider = authProvider;
    this.updatesProvider = updatesProvider;
    this.safetyProvider = safetyProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public SettingsBadge get() {
    // The five values are requested left to right, chats, auth, updates, safety, then scope, which
    // must match the constructor's parameter order. Reordering the providers without changing
    // newInstance would pass the wrong objects.
    return newInstance(chatsProvider.get(), authProvider.get(), updatesProvider.get(), safetyProvider.get(), scopeProvider.get());
  }

  public static SettingsBadge_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<AuthRepository> authProvider, Provider<UpdateService> updatesProvider,
      Provider<SafetyRepository> safetyProvider, Provider<CoroutineScope> scopeProvider) {
    return new SettingsBadge_Factory(chatsProvider, authProvider, updatesProvider, safetyProvider, scopeProvider);
  }

  // This method lets callers build a badge directly from ready values, skipping the providers. The
  // argument order is the same as in get.
  public static SettingsBadge newInstance(ChatListRepository chats, AuthRepository auth,
      UpdateService updates, SafetyRepository safety, CoroutineScope scope) {
    return new SettingsBadge(chats, auth, updates, safety, scope);
  }
}
