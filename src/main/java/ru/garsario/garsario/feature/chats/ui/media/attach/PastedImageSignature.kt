package ru.garsario.garsario.feature.chats.ui.media.attach

import java.awt.image.BufferedImage

/**
 * Returns clipboardImageSignature's result for the same image unchanged.
 */
internal fun pastedImageSignature(image: BufferedImage): String =
    clipboardImageSignature(image)
