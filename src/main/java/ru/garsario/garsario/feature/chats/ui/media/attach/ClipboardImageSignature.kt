/*
 * Computes a content fingerprint of a clipboard image. getRGB returns pixels as ARGB ints whatever
 * the image's storage type, so two images with the same size and colours give the same string.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.security.MessageDigest

// SHA-256 over the image size followed by its ARGB pixels, row by row, as a hex string.
internal fun clipboardImageSignature(image: BufferedImage): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Width and height are hashed first, so images with the same pixels in a different shape, such
    // as 2x3 and 3x2, get different signatures.
    val size = ByteBuffer.allocate(8).putInt(image.width).putInt(image.height).array()
    digest.update(size)

    // Both buffers are reused for every row, and clear resets the position so each row overwrites
    // the previous one.
    val rowPixels = IntArray(image.width)
    val rowBuffer = ByteBuffer.allocate(image.width * 4)

    for (y in 0 until image.height) {
        image.getRGB(0, y, image.width, 1, rowPixels, 0, image.width)
        rowBuffer.clear()
        rowPixels.forEach(rowBuffer::putInt)
        digest.update(rowBuffer.array())
    }

    // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
