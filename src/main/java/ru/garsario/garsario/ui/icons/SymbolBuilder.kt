/*
 * Builds a 24dp Compose vector icon on a 960-unit viewport from one or more path strings, each
 * filled solid black inside one shifted group.
 */
package ru.garsario.garsario.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

internal fun symbol(name: String, vararg pathData: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 960f, 960f).apply {
        // Path data uses a 0..-960 vertical range, so shift it into the viewport
        addGroup(translationY = 960f)
        pathData.forEach { data ->
            addPath(addPathNodes(data), fill = SolidColor(Color.Black))
        }
        // Closes the translated group before build().
        clearGroup()
    }.build()
