package ru.garsario.garsario.feature.chats.ui.media.animation

import ru.garsario.garsario.feature.chats.data.Attachment

/**
 * Treating `heon-sticker-116-...` names as animated also covers stickers whose kind is neither
 * `gif` nor `sticker`.
 */
fun isChatAnimation(a: Attachment): Boolean =
    a.kind == "gif" || a.kind == "sticker" || a.mime.equals("image/gif", true) ||
        a.name.orEmpty().startsWith("heon-sticker-116-") ||
        listOfNotNull(a.name, a.url.substringBefore('?').substringBefore('#')).any { it.endsWith(".gif", true) }

/**
 * Playback stops once loop reaches loops; with loops at zero or below it never plays, even in
 * foreground.
 */
fun chatAnimationPlaying(motion: Boolean, foreground: Boolean, loop: Int, loops: Int): Boolean =
    motion && foreground && loop < loops
