/*
 * Opens an image picker and passes the first picked file, if any, to vm.avatar for this id.
 */
package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.ui.platform.FilePicker
import ru.garsario.garsario.ui.platform.PickKind

internal suspend fun pickChannelAvatar(vm: ChannelsViewModel, id: String) {
    FilePicker.open(
        "Фото канала",
        PickKind.Images,
        false,
    ).firstOrNull()?.let { vm.avatar(id, it) }
}
