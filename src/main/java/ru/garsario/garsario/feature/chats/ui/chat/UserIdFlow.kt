/*
 * Presents a flow of user models as a flow of their ids by wrapping each downstream collector in a
 * UserIdCollector.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.UserModel

class UserIdFlow(private val flow: Flow<UserModel?>): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collection of this flow collects the source again.
        flow.collect(UserIdCollector(collector))
    }
}
