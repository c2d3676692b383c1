package ru.garsario.garsario.feature.chats.ui.media.editor

/** Всё, что редактор изменил в фото. */
data class PhotoEdits(
    val geometry: EditGeometry = EditGeometry(),
    val filter: PhotoFilter = PhotoFilter.None,
    val overlays: List<Overlay> = emptyList(),
) {
    /** Правок нет: геометрия исходная, фильтр не выбран, наложений нет. */
    val isEmpty: Boolean
        get() = geometry.isIdentity && filter == PhotoFilter.None && overlays.isEmpty()
}
