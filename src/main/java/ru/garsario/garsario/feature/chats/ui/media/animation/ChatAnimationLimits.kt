/*
 * Enforces size, dimension, frame-count and duration caps on animation bytes before any native
 * decode. read loads a file under a byte cap. inspect parses a PNG or GIF header by hand, walking
 * every PNG chunk or GIF block, and returns the size and per-frame delays. validate applies the
 * shared caps to those numbers and is called after each GIF frame and again at the end. Every
 * check uses require, so a violation surfaces as IllegalArgumentException, and each index into the
 * array is preceded by a bounds check.
 */
package ru.garsario.garsario.feature.chats.ui.media.animation

import java.io.File

/**
 * Size, frame and duration caps shared by file reading, header inspection and native decoding.
 */
object ChatAnimationLimits {
    const val MAX_BYTES = 8 * 1024 * 1024
    const val MAX_SIDE = 1024
    const val MAX_FRAMES = 120
    const val MAX_DURATION_MS = 30_000
    /**
     * Budget for all frames decoded at 4 bytes per pixel.
     */
    const val MAX_DECODED_BYTES = 16 * 1024 * 1024L

    fun read(file: File): ByteArray {
        // For example, an empty file or one over 8 MiB fails here before it is opened.
        require(file.isFile && file.length() in 1..MAX_BYTES.toLong())
        // Read one byte past the limit so a file that grew after the size check is rejected.
        val bytes = file.inputStream().use { it.readNBytes(MAX_BYTES + 1) }
        require(bytes.size <= MAX_BYTES)
        return bytes
    }

    fun validate(width: Int, height: Int, delays: List<Int>) {
        require(width in 1..MAX_SIDE && height in 1..MAX_SIDE)
        require(delays.size in 1..MAX_FRAMES)
        // inspect already raises GIF delays to at least 40 ms and turns zero into 100 ms, so only
        // values over 30000 ms can fail here for GIFs.
        require(delays.all { it in 40..30_000 })
        // For example, 120 frames of 250 ms total exactly 30000 ms and pass; one more millisecond
        // fails.
        require(delays.sumOf { it.toLong() } <= MAX_DURATION_MS)
        // For example, 1024 × 1024 × 4 = 4 MiB, so only four full-size frames fit.
        require(width.toLong() * height * 4 * delays.size <= MAX_DECODED_BYTES)
    }

    fun inspect(bytes: ByteArray): ChatAnimationInfo {
        // 13 bytes is the smallest GIF prefix: a 6-byte header plus a 7-byte screen descriptor.
        require(bytes.size in 13..MAX_BYTES)
        val pngSignature = byteArrayOf(
            0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
        )
        // Anything that does not start with the eight-byte PNG signature is parsed as a GIF.
        if (bytes.take(8).toByteArray().contentEquals(pngSignature)) {
            // IHDR must be the first chunk. 33 bytes = 8 signature + 4 length + 4 type + 13 data +
            // 4 CRC.
            require(bytes.size >= 33 && String(bytes, 12, 4, Charsets.US_ASCII) == "IHDR")
            // The IHDR length field must be 13; width and height follow at offsets 16 and 20.
            require(bytes.inspectInt(8) == 13)
            val width = bytes.inspectInt(16)
            val height = bytes.inspectInt(20)
            // Still PNGs get a tighter 512 side limit and are checked as one 100 ms frame.
            require(width <= 512 && height <= 512)
            validate(width, height, listOf(100))
            // Walk all chunks: animated PNGs (acTL) are rejected and the file must end exactly at IEND.
            var position = 8
            var closed = false
            while (position < bytes.size) {
                val length = bytes.inspectInt(position)
                // 12 covers the length, type and CRC fields. The Long sum keeps a huge length from
                // wrapping past the bounds check.
                require(length >= 0 && position + length.toLong() + 12 <= bytes.size)
                val type = String(bytes, position + 4, 4, Charsets.US_ASCII)
                require(type != "acTL")
                // Moves to the next chunk header; for example, a 13-byte IHDR at position 8 moves
                // position to 33.
                position += length + 12
                if (type == "IEND") {
                    // IEND carries no data and must be the last chunk, so trailing bytes are
                    // rejected.
                    require(length == 0 && position == bytes.size)
                    closed = true
                    break
                }
            }
            // A chunk list that reaches the end of the bytes without IEND is rejected.
            require(closed)
            return ChatAnimationInfo(width, height, listOf(100), false)
        }
        // Only the two GIF versions are accepted; any other prefix is rejected here.
        require(String(bytes, 0, 6, Charsets.US_ASCII) in setOf("GIF87a", "GIF89a"))
        var position = 6
        // byte, word, skip and blocks share position, and each fails rather than read past the
        // array.
        fun byte(): Int {
            require(position < bytes.size)
            return bytes[position++].toInt() and 0xff
        }

        // Little-endian 16-bit value.
        fun word(): Int = byte() or (byte() shl 8)
        fun skip(length: Int) {
            require(length >= 0 && position.toLong() + length <= bytes.size)
            position += length
        }

        // Sub-block sequence: each length byte is followed by that many data bytes, and a zero
        // length ends it.
        fun blocks() {
            while (true) {
                val length = byte()
                if (length == 0) break
                skip(length)
            }
        }

        val width = word()
        val height = word()
        require(width in 1..MAX_SIDE && height in 1..MAX_SIDE)
        // Bit 7 of packed flags a global colour table, and its low three bits give the table size.
        val packed = byte()
        // Skips the background colour index and pixel aspect ratio bytes.
        skip(2)
        // The colour table has 2^(n+1) RGB entries. For n = 7 that is 3 × 256 = 768 bytes.
        if (packed and 0x80 != 0) skip(3 * (1 shl ((packed and 7) + 1)))
        val delays = mutableListOf<Int>()
        // A frame without a preceding graphic control extension gets the 100 ms default.
        var pending = 100
        while (true) {
            when (byte()) {
                0x21 -> {
                    // Graphic control extension carries the delay of the next frame.
                    if (byte() == 0xf9) {
                        require(byte() == 4)
                        val flags = byte()
                        // Disposal methods above 3 are rejected.
                        require(((flags shr 2) and 7) <= 3)
                        val raw = word() * 10
                        // Delay is stored in hundredths of a second. 0 becomes 100 ms, and 2 (20
                        // ms) is raised to 40 ms.
                        pending = if (raw == 0) 100 else raw.coerceAtLeast(40)
                        // Transparent colour index is ignored.
                        byte()
                        // The block terminator must follow the four data bytes.
                        require(byte() == 0)
                    } else {
                        // Any other extension label has already been consumed, and its body is
                        // skipped as a sub-block sequence.
                        blocks()
                    }
                }
                0x2c -> {
                    // Image descriptor: position and size of this frame within the logical screen.
                    val x = word()
                    val y = word()
                    val frameWidth = word()
                    val frameHeight = word()
                    require(frameWidth > 0 && frameHeight > 0)
                    // Each frame must lie inside the logical screen.
                    require(x + frameWidth <= width && y + frameHeight <= height)
                    val packedFrame = byte()
                    if (packedFrame and 0x80 != 0) skip(3 * (1 shl ((packedFrame and 7) + 1)))
                    val codeSize = byte()
                    // The image data itself is only skipped here, not decoded.
                    require(codeSize in 2..8)
                    blocks()
                    delays += pending
                    // pending is reset so a later frame without its own control extension does not
                    // inherit this delay.
                    pending = 100
                    // Checked per frame so oversized input fails before the remaining frames are
                    // read.
                    validate(width, height, delays)
                }
                0x3b -> {
                    // The trailer must be the last byte. With no frames, validate rejects the
                    // empty delay list.
                    require(position == bytes.size)
                    validate(width, height, delays)
                    return ChatAnimationInfo(width, height, delays.toList(), true)
                }
                else -> throw IllegalArgumentException("Invalid GIF block")
            }
        }
    }

    // Big-endian 32-bit integer at the given offset.
    private fun ByteArray.inspectInt(at: Int): Int {
        require(at + 4 <= size)
        // For example, bytes 00 00 00 0D give 13.
        return (0..3).fold(0) { acc, j -> (acc shl 8) or (this[at + j].toInt() and 0xff) }
    }
}
