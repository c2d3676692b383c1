/*
 * Provides one SafetyApi per singleton-scoped component, generated by the injected Retrofit.
 */
package ru.garsario.garsario.feature.safety.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
internal object SafetyModule {

    @Provides
    @Singleton
    fun provideSafetyApi(retrofit: Retrofit): SafetyApi = retrofit.create(SafetyApi::class.java)
}
