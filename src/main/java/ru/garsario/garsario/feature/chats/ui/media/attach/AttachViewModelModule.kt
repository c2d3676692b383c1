/*
 * Dagger module that adds AttachViewModel to the multibound ViewModel map under its class key, so
 * a map-based factory can build it.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap

@Module
abstract class AttachViewModelModule {
    /**
     * Registers AttachViewModel in the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @ClassKey(AttachViewModel::class)
    abstract fun attach(vm: AttachViewModel): ViewModel
}
