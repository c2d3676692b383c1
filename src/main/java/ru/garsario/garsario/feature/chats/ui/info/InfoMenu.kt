package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo

/** The contextual menu: only what is real and permitted shows at all — no disabled
 *  rows. Roles are honoured with what is already in state (myRole). */
data class InfoMenu(
    val kind: InfoKind,
    val call: Boolean, val video: Boolean,
    val addMembers: Boolean, val chatSettings: Boolean,
    val members: Boolean, val familyRows: Boolean,
    val contactData: Boolean, val commonGroups: Boolean, val shareContact: Boolean,
    val createGroupWith: Boolean, val export: Boolean,
) {
    companion object {
        fun of(info: ChatInfo, inChatList: Boolean, myRole: String?, myId: String?): InfoMenu {
            val kind = kindOf(info)
            // A read-only contact gets no contact data, sharing, common groups or group creation.
            val contact = kind == InfoKind.Contact && !info.readOnly
            // A plain `member` does not get the add-people choice.
            val canAdd = info.canAddPeople && myRole != "member"
            return InfoMenu(
                kind,
                call = info.canCall,
                video = info.canCall,
                addMembers = canAdd,
                chatSettings = inChatList,
                members = kind == InfoKind.Group || kind == InfoKind.FamilyHub,
                familyRows = kind == InfoKind.FamilyHub,
                contactData = contact,
                // Hidden when the contact is the current user.
                commonGroups = contact && info.peerId != myId,
                shareContact = contact,
                createGroupWith = contact && info.peerId != myId,
                export = true,
            )
        }
        /**
         * Order matters: a self chat is Self even with a peerId, and FamilyHub applies only with
         * no peer or system key.
         */
        fun kindOf(info: ChatInfo) = when {
            info.isSelf -> InfoKind.Self
            info.peerId != null -> InfoKind.Contact
            info.systemKey != null -> InfoKind.Section
            info.isFamilyHub -> InfoKind.FamilyHub
            else -> InfoKind.Group
        }
    }
}
