/*
 * Makes AdminRepository instances from a single AdminApi provider. get() resolves the API and
 * passes it to newInstance(), which calls the constructor.
 */
package ru.garsario.garsario.feature.admin.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AdminRepository_Factory implements Factory<AdminRepository> {
  private final Provider<AdminApi> apiProvider;

  private AdminRepository_Factory(Provider<AdminApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public AdminRepository get() {
    // The API is fetched on every call, so repeated get() calls each produce a new repository
    // paired with whatever the provider returns.
    return newInstance(apiProvider.get());
  }

  /**
   * Creates a factory for {@link AdminRepository}.
   */
  public static AdminRepository_Factory create(Provider<AdminApi> apiProvider) {
    return new AdminRepository_Factory(apiProvider);
  }

  // Builds the repository directly from an API already at hand, without going through a provider.
  public static AdminRepository newInstance(AdminApi api) {
    return new AdminRepository(api);
  }
}
