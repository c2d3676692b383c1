package ru.garsario.garsario.feature.chats.data

import java.io.File
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/** Who may change a group chat's avatar. */
object GroupAvatar {
    /**
     * Only an owner or admin of a user-managed group or private chat; never a one-to-one,
     * system or family-bound chat, and never while the role is unknown (null).
     */
    fun canChange(type: String, peerId: String?, systemKey: String?, familyId: String?, myRole: String?): Boolean =
        (type == "group" || type == "private") &&
            peerId == null &&
            systemKey == null &&
            familyId == null &&
            (myRole == "owner" || myRole == "admin")

    /** The content type an avatar file is uploaded with, from its extension. */
    fun mime(file: File): String = MediaRules.mimeFromName(file.name) ?: "application/octet-stream"
}
