/*
 * Finds the display rotation of a local MP4-style file by walking its box tree on one background
 * daemon thread, and turns RGBA frames and sizes to match that angle. load accepts only plain file
 * URIs, queues the read, and calls back with 0 when the source is not a file, the queue is full or
 * parsing fails. Parser reads small bounded slices through readAt, which caps total bytes, box
 * count and time for each parse. matrixRotation turns a header matrix into 0, 90, 180 or 270.
 */
package ru.garsario.garsario.ui.platform.video

import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object VideoOrientation {
  /**
   * One worker and a queue of 32 tasks; further tasks are rejected. The idle worker ends after 30
   * seconds, and as a daemon it does not keep the process alive.
   */
  private val reader =
    ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(32),
        ThreadFactory { Thread(it, "video-orientation").apply { isDaemon = true } },
      )
      .apply { allowCoreThreadTimeOut(true) }

  fun load(source: String, done: (Int) -> Unit) {
    // Only local file URIs are read; anything else reports no rotation.
    val file =
      runCatching {
          // A relative URI, one with a host, a path starting with "//", or one File refuses
          // becomes null, reported as 0.
          URI(source)
            .takeIf { it.scheme.equals("file", true) && it.authority == null && !(it.path ?: "").startsWith("//") }
            ?.let(::File)
        }
        .getOrNull()
    if (file == null) {
      done(0)
      return
    }
    try {
      // The callback runs on the worker thread, but on rejection it runs at once on the caller's
      // thread.
      reader.execute { done(read(file)) }
    } catch (e: RejectedExecutionException) {
      done(0)
    }
  }

  fun read(file: File): Int =
    try {
      // Any failed check from the parse limits also ends here as 0.
      RandomAccessFile(file, "r").use { Parser(it).rotation() }
    } catch (e: Exception) {
      0
    }

  // Matrix entries a, b, c, d are 16.16 fixed point; w is 2.30 fixed point and must be 1.0.
  internal fun matrixRotation(m: IntArray): Int? {
    if (m.size != 9 || m[2] != 0 || m[5] != 0 || m[8] != 1 shl 30) return null
    val unit = 1 shl 16
    // Only pure quarter turns match, e.g. a=0, b=65536, c=-65536, d=0 gives 90; scaling or shear
    // gives null.
    return when (listOf(m[0], m[1], m[3], m[4])) {
      listOf(unit, 0, 0, unit) -> 0
      listOf(0, unit, -unit, 0) -> 90
      listOf(-unit, 0, 0, -unit) -> 180
      listOf(0, -unit, unit, 0) -> 270
      else -> null
    }
  }

  fun displaySize(width: Int, height: Int, rotation: Int): Pair<Int, Int> =
    if (rotation == 90 || rotation == 270) height to width else width to height

  /**
   * Pixels are four bytes; source rows may be padded to stride, while dst is packed at the rotated
   * width.
   */
  fun copyFrame(src: ByteBuffer, width: Int, height: Int, stride: Int, rotation: Int, dst: ByteArray) {
    require(width > 0 && height > 0 && rotation in listOf(0, 90, 180, 270))
    val row = Math.multiplyExact(width, 4)
    require(stride >= row && dst.size == Math.multiplyExact(row, height))
    // Long math avoids overflow; the last row needs only row bytes, not a full stride.
    require((height - 1L) * stride + row <= src.limit())
    if (rotation == 0) {
      repeat(height) { y -> src.get(y * stride, dst, y * row, row) }
      return
    }
    val outWidth = if (rotation == 90 || rotation == 270) height else width
    repeat(height) { y ->
      repeat(width) { x ->
        val dx =
          when (rotation) {
            // With width 4, height 2 and rotation 90, pixel (0,0) lands at dx 1, dy 0 in a 2-wide
            // output.
            90 -> height - 1 - y
            180 -> width - 1 - x
            else -> y
          }
        val dy =
          when (rotation) {
            90 -> x
            180 -> height - 1 - y
            else -> width - 1 - x
          }
        val from = y * stride + x * 4
        val to = (dy * outWidth + dx) * 4
        repeat(4) { i -> dst[to + i] = src[from + i] }
      }
    }
  }

  /**
   * Counters and deadline span the whole parse, so limits cover every readAt and children call
   * together.
   */
  private class Parser(private val file: RandomAccessFile) {
    private var boxes = 0
    private var bytes = 0
    private val length = file.length()
    private val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(250)

    private data class Box(val type: String, val start: Long, val end: Long)

    private fun readAt(at: Long, size: Int): ByteBuffer {
      check(size >= 0 && at >= 0 && at <= length - size)
      // The total read is capped at 128 KiB, within 250 ms of construction.
      check(bytes + size <= 128 * 1024 && System.nanoTime() <= deadline)
      bytes += size
      val data = ByteArray(size)
      file.seek(at)
      file.readFully(data)
      return ByteBuffer.wrap(data)
    }

    private fun children(start: Long, end: Long): List<Box> {
      val result = mutableListOf<Box>()
      var at = start
      while (at < end) {
        check(++boxes <= 4096 && end - at >= 8)
        val header = readAt(at, 8)
        val raw = header.int.toLong() and 0xffffffffL
        val type = ByteArray(4).also(header::get).toString(Charsets.US_ASCII)
        // A size of 1 means a 64-bit size follows the type; 0 means the box runs to the end.
        val head = if (raw == 1L) 16 else 8
        // A 64-bit size is read signed, so a negative value fails the next check.
        val size = if (raw == 0L) end - at else if (raw == 1L) readAt(at + 8, 8).long else raw
        // Box start and end bound the payload after the header.
        check(size >= head && size <= end - at)
        result += Box(type, at + head, at + size)
        at += size
      }
      return result
    }

    private fun matrix(box: Box, v0: Int, v1: Int): Int {
      check(box.end > box.start)
      // Version 1 has wider fields before the matrix, hence the second offset.
      val version = readAt(box.start, 1).get().toInt()
      val offset = when (version) {
        0 -> v0
        1 -> v1
        else -> error("version")
      }
      check(box.end - box.start >= offset + 36)
      val b = readAt(box.start + offset, 36)
      // Nine big-endian ints are read in order.
      return VideoOrientation.matrixRotation(IntArray(9) { b.int })
        ?: error("unsupported matrix")
    }

    fun rotation(): Int {
      // A missing or repeated moov gives 0.
      val moov = children(0, length).singleOrNull { it.type == "moov" } ?: return 0
      val contents = children(moov.start, moov.end)
      val movie = contents.filter { it.type == "mvhd" }.also { check(it.size <= 1) }.singleOrNull()?.let { matrix(it, 36, 48) } ?: 0
      val rotations = mutableListOf<Int>()
      contents.filter { it.type == "trak" }.forEach { track ->
        val entries = children(track.start, track.end)
        val mdia = entries.singleOrNull { it.type == "mdia" } ?: return@forEach
        val hdlr = children(mdia.start, mdia.end).singleOrNull { it.type == "hdlr" } ?: return@forEach
        check(hdlr.end - hdlr.start >= 12)
        // Only video tracks (handler type "vide") are considered.
        if (readAt(hdlr.start + 8, 4).int != 0x76696465) return@forEach
        // A video track without tkhd ends the whole parse with 0, not just this track.
        val tkhd = entries.singleOrNull { it.type == "tkhd" } ?: return 0
        // Low bit of the track header flags marks the track as enabled.
        val enabled = (readAt(tkhd.start, 4).int and 0xffffff and 1) != 0
        // Movie 90 plus track 270 gives 0.
        if (enabled) rotations += (movie + matrix(tkhd, 40, 52)) % 360
      }
      // Zero or several enabled video tracks give 0.
      return rotations.singleOrNull() ?: 0
    }
  }
}
