package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Иконка закрытия карточки: крестик 26dp во вторичном цвете текста. */
@Composable
internal fun closeGlyph() {
    // Size and tint are fixed here; callers cannot restyle the glyph.
    Icon(XionIcons.close, "Закрыть", Modifier.size(26.dp), TextSecondary)
}
