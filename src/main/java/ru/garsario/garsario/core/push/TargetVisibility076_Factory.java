package ru.garsario.garsario.core.push;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TargetVisibility076_Factory implements Factory<TargetVisibility076> {
  private final Provider<TokenStorage> tokensProvider;

  private TargetVisibility076_Factory(Provider<TokenStorage> tokensProvider) {
    this.tokensProvider = tokensProvider;
  }

  @Override
  public TargetVisibility076 get() {
    return newInstance(tokensProvider.get());
  }

  // Unlike the no-argument factories, this one is not shared. Each create() call wraps the given
  // provider in a new factory object.
  public static TargetVisibility076_Factory create(Provider<TokenStorage> tokensProvider) {
    return new TargetVisibility076_Factory(tokensProvider);
  }

  public static TargetVisibility076 newInstance(TokenStorage tokens) {
    return new TargetVisibility076(tokens);
  }
}
