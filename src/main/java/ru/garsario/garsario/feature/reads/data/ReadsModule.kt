package ru.garsario.garsario.feature.reads.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object ReadsModule {
    @Provides @Singleton
    fun provideReadsApi(retrofit: Retrofit): ReadsApi = retrofit.create(ReadsApi::class.java)
}
