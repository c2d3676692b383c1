package ru.garsario.garsario.app.di

import androidx.lifecycle.SavedStateHandle

// Держит SavedStateHandle для текущего потока на время создания ViewModel.
object SavedStateHolder {
    // Ставит handle на время блока и возвращает прежнее значение после него.
    fun <T> with(handle: SavedStateHandle, block: () -> T): T {
        // Saving the previous value lets with(...) calls nest. A ThreadLocal means other threads
        // never see this handle.
        val previous = current.get()
        current.set(handle)
        return try { block() } finally { current.set(previous) }
    }

    // Вне with(...) — не краш, а просто свежий, пустой хэндл.
    fun get(): SavedStateHandle = current.get() ?: SavedStateHandle()

    private val current = ThreadLocal<SavedStateHandle>()
}
