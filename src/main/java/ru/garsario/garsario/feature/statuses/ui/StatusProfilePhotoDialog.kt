/*
 * Shows a profile photo full screen on a black backdrop, with a text message when there is no
 * usable URL or loading fails. It gets a StatusesViewModel from a view-model store owner and
 * builds it through the dependency graph only when that owner does not already hold one. The
 * model's presentation stays paused while the dialog remains composed.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import coil3.compose.SubcomposeAsyncImage

import ru.garsario.garsario.app.di.LocalShellViewModelStoreOwner
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Полноэкранный просмотр фото профиля. Модель статусов берётся у shell-хозяина моделей
 * (или у текущего), а её показ приостанавливается до закрытия диалога.
 */
@Composable
fun StatusProfilePhotoDialog(
    avatarUrl: String?,
    name: String,
    onDismiss: () -> Unit,
) {
    // The shell-level store is tried first, so the dialog gets the StatusesViewModel held by the
    // shell owner when there is one. If neither owner exists, composition fails at once.
    val owner = LocalShellViewModelStoreOwner.current
        ?: LocalViewModelStoreOwner.current
        ?: error("нет хозяина моделей")
    val vm = viewModel<StatusesViewModel>(
        viewModelStoreOwner = owner,
        factory = viewModelFactory {
            // This runs only when the owner holds no StatusesViewModel yet. Otherwise the cached
            // instance is returned and the graph is not consulted.
            initializer {
                val provider = Xion.graph.viewModels()[StatusesViewModel::class.java]
                    ?: error("${StatusesViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
                // The provider's instance is built inside SavedStateHolder.with, which is given
                // the handle from createSavedStateHandle for this owner.
                SavedStateHolder.with(createSavedStateHandle()) { provider.get() as StatusesViewModel }
            }
        },
    )
    // The effect is keyed on vm, so a different instance disposes the old effect, resuming the
    // previous pause, before pausing the new model.
    DisposableEffect(vm) {
        val resume = vm.interruptPresentation()
        onDispose { resume() }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // A null from mediaUrl selects the "no photo" text. A non-null URL that fails to load
            // reaches the error slot instead.
            val model = AppConfig.mediaUrl(avatarUrl)
            if (model == null) {
                Text(text = "Фото профиля отсутствует", color = Color.White)
            } else {
                SubcomposeAsyncImage(
                    model = model,
                    contentDescription = "Фото профиля: $name",
                    modifier = Modifier.fillMaxSize().padding(48.dp),
                    loading = { CircularProgressIndicator(color = Color.White) },
                    error = { Text(text = "Не удалось загрузить фото", color = Color.White) },
                    contentScale = ContentScale.Fit,
                )
            }
            // The button is declared after the image, so it is drawn on top of it in the top-right
            // corner.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Text(text = "Закрыть", color = Color.White)
            }
        }
    }
}
