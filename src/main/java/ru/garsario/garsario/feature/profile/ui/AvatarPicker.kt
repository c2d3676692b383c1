/*
 * Wraps an image-only file picker titled "Фото профиля" in a stable handle whose open() shows it.
 * Only the first picked file reaches onPicked, and an empty selection calls nothing.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import java.io.File
import ru.garsario.garsario.ui.platform.PickKind
import ru.garsario.garsario.ui.platform.rememberFilePicker

/** Открывает пикер изображений для аватара. */
@Stable
class AvatarPicker(private val show: () -> Unit) {
    fun open() = show()
}

/**
 * Пикер аватара поверх [rememberFilePicker]: передаёт в [onPicked] первый выбранный файл.
 */
@Composable
fun rememberAvatarPicker(onPicked: (File) -> Unit, onMessage: (String) -> Unit): AvatarPicker {
    val show = rememberFilePicker(
        title = "Фото профиля",
        kind = PickKind.Images,
        onPicked = { files -> files.firstOrNull()?.let(onPicked) },
    )
    // Keyed on show, so a new handle is built only when the picker's launcher changes.
    return remember(show) { AvatarPicker(show) }
}
