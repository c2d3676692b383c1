package ru.garsario.garsario.feature.chats.ui.list

/** Раскладка шторки «۰۰۰»: основные действия [main] и опасные действия [danger]. */
data class MoreMenu(
    val main: List<MoreItem>,
    val danger: List<MoreItem>,
)
