/*
 * Turns a chat's member JSON into ChatMembers, mapping each member object to a ChatMember with a
 * display name. fromJson reads the members array and hands each object to member, which drops
 * entries that have no id.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

/** Список участников: моя роль в чате + участники (для групп/каналов). */
data class ChatMembers(val myRole: String?, val members: List<ChatMember>) {
    companion object {
        fun fromJson(j: JsonObject): ChatMembers {
            val arr = j["members"] as? JsonArray
            // A missing or non-array members value gives an empty list, and non-object elements or
            // id-less members are skipped without failing the parse.
            val list = arr?.mapNotNull { (it as? JsonObject)?.let(::member) } ?: emptyList()
            return ChatMembers(
                myRole = j.str("myRole"),
                members = list,
            )
        }

        private fun member(j: JsonObject): ChatMember? {
            val id = j.str("id") ?: return null
            val full = Names.composeFullName(
                j.str("lastName"), j.str("firstName"),
                j.str("middleName"), j.str("maidenName"),
            )
            // The display name is chosen in this order: a non-blank name, then the composed full
            // name, then login, then the placeholder. For example, a blank name, empty name parts
            // and no login give Участник.
            val name = j.str("name")?.takeIf { it.isNotBlank() }
                ?: if (full.isBlank()) (j.str("login") ?: "Участник") else full
            return ChatMember(
                id = id,
                name = name,
                firstName = j.str("firstName"),
                lastName = j.str("lastName"),
                avatarUrl = j.str("avatarUrl"),
                login = j.str("login"),
                role = j.str("role") ?: "member",
            )
        }
    }
}
