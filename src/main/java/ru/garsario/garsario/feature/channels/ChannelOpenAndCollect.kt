/*
 * Opens the channel once, then reloads it on matching socket updates.
 */
package ru.garsario.garsario.feature.channels

internal suspend fun openChannelAndCollect(vm: ChannelsViewModel, id: String) {
    vm.open(id)
    vm.updates.collect(ChannelEventCollector(id, vm))
}
