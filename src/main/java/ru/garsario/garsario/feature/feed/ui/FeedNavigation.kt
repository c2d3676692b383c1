package ru.garsario.garsario.feature.feed.ui

import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.app.nav.CreatePostRoute

// Экраны комментариев/создания поста принимают onBack колбэком, чтобы сами не
// знали про NavController. Здесь — единственное место, где этот колбэк превращается
// в снятие экрана со стека через popIfTop().
fun NavGraphBuilder.feedGraph(nav: NavHostController) {
    composable<CommentsRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popIfTop(entry) } }
        CommentsScreen(onBack = onBack)
    }
    composable<CreatePostRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popIfTop(entry) } }
        val onPublished = remember(nav, entry) { { nav.popIfTop(entry) } }
        CreatePostScreen(onBack = onBack, onDone = onPublished)
    }
}

// Снимает экран со стека, только если он сейчас на вершине: повторный вызов
// колбэка не уберёт чужую запись.
fun NavHostController.popIfTop(entry: NavBackStackEntry) {
    // Comparing ids makes a second tap, or onPublished after onBack, a no-op instead of popping
    // the screen beneath.
    if (currentBackStackEntry?.id == entry.id) popBackStack()
}
