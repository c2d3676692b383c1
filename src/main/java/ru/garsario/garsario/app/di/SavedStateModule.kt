/*
 * The binding is unscoped, so every injection calls SavedStateHolder.get() again and sees the
 * handle set on that thread.
 */
package ru.garsario.garsario.app.di

import androidx.lifecycle.SavedStateHandle
import dagger.Module
import dagger.Provides

// Отдаёт SavedStateHandle, поставленный через SavedStateHolder.with(...).
@Module
object SavedStateModule {
    @Provides
    fun savedStateHandle(): SavedStateHandle = SavedStateHolder.get()
}
