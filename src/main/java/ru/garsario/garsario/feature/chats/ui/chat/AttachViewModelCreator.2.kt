/*
 * Turns an injected provider into a ViewModel factory by casting what it yields to
 * AttachViewModel; any other type throws ClassCastException.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.ViewModel

import javax.inject.Provider

import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel

class AttachViewModelCreator(private val provider: Provider<*>) : Function0<ViewModel> {
  override fun invoke(): ViewModel = provider.get() as AttachViewModel
}
