/*
 * Gets a lease on a status item's media by forwarding the request to the graph's story media
 * service.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.app.di.AppGraph
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.media.StoryMediaService

private suspend fun leaseStatusMedia(graph: AppGraph, item: StatusItem): StoryMediaService.Lease =
  graph.storyMedia().lease(item)
