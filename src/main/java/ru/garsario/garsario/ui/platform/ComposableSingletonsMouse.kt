/*
 * Defines a reusable composable that draws the expandMore icon with 2 dp padding, with "Меню
 * сообщения" (message menu) as its accessibility description.
 */
package ru.garsario.garsario.ui.platform

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * As a top-level val, this lambda is created once, so every user gets the same instance.
 */
internal val lambda1995414167: @Composable () -> Unit = {
    Icon(
        imageVector = XionIcons.expandMore,
        contentDescription = "Меню сообщения",
        modifier = Modifier.padding(2.dp),
    )
}
