/*
 * Supplies Dagger with a single AdminApi created from the injected Retrofit instance.
 */
package ru.garsario.garsario.feature.admin.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object AdminModule {
    @Provides
    @Singleton
    fun provideAdminApi(retrofit: Retrofit): AdminApi = retrofit.create(AdminApi::class.java)
}
