/*
 * Qualifier marking the singleton application-wide CoroutineScope binding from CoroutinesModule.
 */
package ru.garsario.garsario.core.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ApplicationScope
