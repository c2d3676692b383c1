/*
 * Qualifier selecting the Dispatchers.IO binding from CoroutinesModule for injection.
 */
package ru.garsario.garsario.core.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class IoDispatcher
