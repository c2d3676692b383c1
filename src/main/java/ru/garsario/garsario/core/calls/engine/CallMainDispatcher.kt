package ru.garsario.garsario.core.calls.engine

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Qualifier for the main-thread dispatcher the call engine runs on.
 */
@Qualifier @Retention(AnnotationRetention.BINARY) annotation class CallMainDispatcher
