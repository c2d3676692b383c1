/*
 * When invoked, navigates the held controller to the channel route built from the captured
 * channel's id.
 */
package ru.garsario.garsario.feature.channels

import androidx.navigation.NavHostController

import ru.garsario.garsario.app.nav.ChannelRoute

internal class NavigateToChannel(private val nav: NavHostController, private val c: HeonChannel) : () -> Unit {
    override fun invoke() {
		nav.navigate(ChannelRoute(c.id))
    }
}
