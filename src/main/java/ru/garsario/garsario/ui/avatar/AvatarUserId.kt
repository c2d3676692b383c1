/*
 * Turns a raw id into the id used for hashed colors and story badges, or null when the avatar must
 * not be tied to a user.
 */
package ru.garsario.garsario.ui.avatar

import ru.garsario.garsario.core.model.SystemAccount

/**
 * Null unless reason is null or UnknownIdentity and the id is non-blank and not a system account.
 */
fun avatarUserId(
    userId: String?,
    reason: AvatarNonUserReason? = null,
): String? = userId?.takeIf {
    reason == null || reason == AvatarNonUserReason.UnknownIdentity
}?.takeIf {
    it.isNotBlank() && !SystemAccount.isSystem(it)
}
