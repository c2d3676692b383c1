package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.ui.platform.FilePicker
import ru.garsario.garsario.ui.platform.PickKind

/**
 * Выбор изображения и загрузка его как аватара группы.
 */
internal suspend fun pickAndUploadGroupAvatar(vm: ChatInfoViewModel) {
    // Only one image is picked; if nothing is picked, no upload happens.
    val file = FilePicker.open("Фото группы", PickKind.Images, false).firstOrNull() ?: return
    vm.uploadGroupAvatar(file)
}
