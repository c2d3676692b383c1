/*
 * Supplies the ReadsApi binding for Dagger: get() pulls a Retrofit from the stored provider and
 * hands it to ReadsModule's provideReadsApi, while the static provideReadsApi serves callers that
 * already hold a Retrofit and need no provider.
 */
package ru.garsario.garsario.feature.reads.data;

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
public final class ReadsModule_ProvideReadsApiFactory implements Factory<ReadsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ReadsModule_ProvideReadsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ReadsApi get() {
    // The Retrofit lookup happens here rather than in the constructor, so each get() asks the
    // provider again, and this factory keeps no earlier result.
    return provideReadsApi(retrofitProvider.get());
  }

  public static ReadsModule_ProvideReadsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ReadsModule_ProvideReadsApiFactory(retrofitProvider);
  }

  public static ReadsApi provideReadsApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(ReadsModule.INSTANCE.provideReadsApi(retrofit));
  }
}
