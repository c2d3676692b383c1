package ru.garsario.garsario.feature.calls.screen

import dagger.Binds
import dagger.Module

/** Binds the app's people adapter as the calls [CallPeopleSource]. */
@Module
internal abstract class CallPeopleModule {
    /**
     * Every CallPeopleSource injected through this graph resolves to AppCallPeopleSource.
     */
    @Binds abstract fun bindCallPeopleSource(impl: AppCallPeopleSource): CallPeopleSource
}
