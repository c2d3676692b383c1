package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import javax.inject.Provider

// Берёт CommentsViewModel из провайдера графа; null даёт NullPointerException при приведении.
@Suppress("UNCHECKED_CAST")
internal class CommentsViewModelProvider(private val provider: Provider<*>) : () -> ViewModel {
    /**
     * If the provider yields any other type, this cast throws ClassCastException.
     */
    override fun invoke(): ViewModel = provider.get() as CommentsViewModel
}
