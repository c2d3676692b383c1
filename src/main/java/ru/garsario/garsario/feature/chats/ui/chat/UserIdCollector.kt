/*
 * Wraps a collector of ids so it accepts user models, passing on each model's id, or null for a
 * null model.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.UserModel

class UserIdCollector(private val downstream: FlowCollector<String?>): FlowCollector<UserModel?> {
    override suspend fun emit(value: UserModel?) {
        downstream.emit(value?.id)
    }
}
