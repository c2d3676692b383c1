/*
 * Gives Dagger one shared FormalTreeApi, which Retrofit creates from the interface.
 */
package ru.garsario.garsario.feature.tree.formal.data

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
object FormalTreeModule {
    @Provides @Singleton
    fun provideFormalTreeApi(retrofit: Retrofit): FormalTreeApi = retrofit.create(FormalTreeApi::class.java)
}
