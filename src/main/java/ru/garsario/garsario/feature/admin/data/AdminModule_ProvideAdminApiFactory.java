/*
 * Supplies AdminApi from a Retrofit instance by delegating to provideAdminApi on AdminModule's
 * single INSTANCE. get() takes Retrofit from its provider and goes through the static
 * provideAdminApi(), so both entry points apply the same non-null requirement.
 */
package ru.garsario.garsario.feature.admin.data;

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
public final class AdminModule_ProvideAdminApiFactory implements Factory<AdminApi> {
  private final Provider<Retrofit> retrofitProvider;

  private AdminModule_ProvideAdminApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AdminApi get() {
    return provideAdminApi(retrofitProvider.get());
  }

  public static AdminModule_ProvideAdminApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AdminModule_ProvideAdminApiFactory(retrofitProvider);
  }

  public static AdminApi provideAdminApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so a
    // missing AdminApi surfaces at creation instead of at its first request.
    return Preconditions.checkNotNullFromProvides(AdminModule.INSTANCE.provideAdminApi(retrofit));
  }
}
