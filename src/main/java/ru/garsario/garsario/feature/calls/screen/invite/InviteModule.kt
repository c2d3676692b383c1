/*
 * Wires the invite screen into Dagger: the people source interface resolves to the server
 * implementation, and the call history API is built from the shared Retrofit.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import dagger.Binds
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
internal abstract class InviteModule {

    @Binds
    abstract fun bindInvitePeopleSource(impl: ServerInvitePeopleSource): InvitePeopleSource

    companion object {
        /**
         * Singleton, so every injection shares one Retrofit proxy for the history endpoint.
         */
        @Provides
        @Singleton
        fun provideInviteHistoryApi(retrofit: Retrofit): InviteHistoryApi =
            retrofit.create(InviteHistoryApi::class.java)
    }
}
