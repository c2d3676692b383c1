/*
 * Loads a status item's image from the graph's story media service, passing true as the second
 * argument.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.ui.graphics.ImageBitmap
import ru.garsario.garsario.app.di.AppGraph
import ru.garsario.garsario.feature.statuses.data.StatusItem

private suspend fun loadStatusImage(graph: AppGraph, item: StatusItem): ImageBitmap =
  graph.storyMedia().image(item, true)
