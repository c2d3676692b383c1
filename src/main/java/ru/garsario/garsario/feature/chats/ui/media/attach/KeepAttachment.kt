package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ContactCard
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.prep.ImagePrep

internal suspend fun keepAttachment(
    file: File,
    kind: MediaRules.Kind,
    name: String,
    mime: String?,
): Attachment {
    val ref = file.path
    val size = if (kind == MediaRules.Kind.Image) ImagePrep.sizeOf(File(ref)) else null
    // vCard читаем как карточку контакта.
    val contact =
        if (kind == MediaRules.Kind.File && name.endsWith(".vcf", ignoreCase = true)) {
            ContactCard.read(file)
        } else {
            null
        }
    // Size is null when length() returns 0, which covers both an empty file and a missing one.
    // contactPhones falls back to an empty list when no card was read.
    return Attachment(
        kind = kind.key,
        url = "file://$ref",
        name = name,
        size = File(ref).length().takeIf { it > 0L },
        mime = mime,
        width = size?.first,
        height = size?.second,
        contactName = contact?.name,
        contactPhones = contact?.phones.orEmpty(),
    )
}
