package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * One shared instance; the label is what screen readers announce.
 */
private val closeIconContent: @Composable () -> Unit = {
    Icon(XionIcons.close, "Закрыть")
}
