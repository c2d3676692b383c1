/*
 * Registers assisted ViewModel factories in a map keyed by the class of each factory, which
 * AppGraph exposes as assistedFactories().
 */
package ru.garsario.garsario.app.di

import dagger.Binds
import dagger.Module
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import dagger.multibindings.Multibinds
import ru.garsario.garsario.feature.calls.screen.CallScreenViewModel
import ru.garsario.garsario.feature.chats.ui.chat.ChatViewModel
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel

// Assisted-фабрики ViewModel, собранные в карту по классу фабрики.
@Module
abstract class AssistedFactoriesModule {

    // Объявляет карту, даже если в ней нет ни одной фабрики.
    @Multibinds
    abstract fun all(): Map<Class<*>, Any>

    @Binds @IntoMap @ClassKey(CallScreenViewModel.Factory::class)
    abstract fun feature_calls_screen_CallScreenViewModel_Factory(factory: CallScreenViewModel.Factory): Any

    @Binds @IntoMap @ClassKey(ChatViewModel.Factory::class)
    abstract fun feature_chats_ui_chat_ChatViewModel_Factory(factory: ChatViewModel.Factory): Any

    @Binds @IntoMap @ClassKey(ChatInfoViewModel.Factory::class)
    abstract fun feature_chats_ui_info_ChatInfoViewModel_Factory(factory: ChatInfoViewModel.Factory): Any
}
