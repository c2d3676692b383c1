/*
 * Looks up the GalleryServicesHolder in the app graph's view-model map once per composition and
 * returns it as a GalleryEntryPoint.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.garsario.garsario.app.di.Xion

/** Resolve the gallery's service dependencies from the app graph. */
@Composable
fun rememberGalleryServices(): GalleryEntryPoint = remember {
    val graph = Xion.graph
    // A missing holder fails with an error instead of yielding null.
    val holder = graph.viewModels()[GalleryServicesHolder::class.java]
        ?: error("GalleryServicesHolder нет в графе")
    holder.get() as GalleryEntryPoint
}
