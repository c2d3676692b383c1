/*
 * Builds a singleton FamiliesApi from the injected Retrofit, reusing its base URL, client and
 * converters.
 */
package ru.garsario.garsario.feature.families.data

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
object FamiliesModule {
    @Provides
    @Singleton
    fun provideFamiliesApi(retrofit: Retrofit): FamiliesApi = retrofit.create(FamiliesApi::class.java)
}
