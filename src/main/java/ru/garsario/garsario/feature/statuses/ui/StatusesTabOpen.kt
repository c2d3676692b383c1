/*
 * A callback that takes a StatusAuthorGroup and passes it to openStatusAuthor along with the
 * stored view model, navigation controller and viewer-open state.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/** Открывает группу статусов автора через `open` экрана статусов. */
internal class StatusesTabOpen(
    private val vm: StatusesViewModel,
    private val nav: NavHostController,
    private val viewerOpen: State<Boolean>,
) : (StatusAuthorGroup) -> Unit {
    override fun invoke(group: StatusAuthorGroup) = openStatusAuthor(vm, nav, viewerOpen, group)
}
