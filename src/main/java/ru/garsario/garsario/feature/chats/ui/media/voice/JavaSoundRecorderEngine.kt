/*
 * Records mono 16-bit little-endian PCM from the first microphone line that opens at one of the
 * candidate sample rates, writing it into a file that starts with 44 reserved bytes; the WAV
 * header is filled in only by stop. A daemon worker thread reads 4 KB chunks, updates the peak
 * amplitude and appends each chunk through PcmCapture.retain. retain drops chunks read across a
 * pause or reset, and it counts the kept bytes that drive duration and the size limit. The
 * worker's writes and the header finalization both lock the same RandomAccessFile. start must come
 * first; stop finalizes the file, while release only closes it.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Запись голоса через javax.sound в WAV (16 бит, моно). Паузой и учётом записанных байтов управляет [capture]
 * под одним lock, поэтому данные, прочитанные до паузы или остановки, в файл не попадают.
 */
internal class JavaSoundRecorderEngine : RecorderEngine {

    private var line: TargetDataLine? = null
    private var worker: Thread? = null
    @Volatile private var peak = 0
    @Volatile private var running = false
    @Volatile private var captureFailure: Exception? = null

    private var out: RandomAccessFile? = null
    private var target: File? = null
    private var format: AudioFormat? = null

    private val capture = PcmCapture() // pause/resume/stop gate.

    override fun start(file: File, maxDurationMs: Long, onLimit: () -> Unit) {
        // Rates are tried in this order and the first line that opens wins. A failed candidate is
        // closed and its exception is kept, so it can be rethrown if no rate opens.
        val candidates = listOf(24_000, 44_100, 48_000)
        var opened: TargetDataLine? = null
        var fmt: AudioFormat? = null
        var last: Exception? = null
        for (rate in candidates) {
            val f = AudioFormat(rate.toFloat(), 16, 1, true, false)
            var candidate: TargetDataLine? = null
            try {
                candidate = AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, f)) as TargetDataLine
                candidate.open(f); opened = candidate; fmt = f
                break
            } catch (e: Exception) { runCatching { candidate?.close() }; last = e }
        }
        val l = opened ?: throw (last ?: IllegalStateException("нет микрофона"))
        val f = fmt!!
        line = l; format = f; target = file
        file.parentFile?.mkdirs()
        // Truncates any old content and writes 44 zero bytes as a header placeholder, so PCM
        // always begins at offset 44.
        val raf = RandomAccessFile(file, "rw").also { it.setLength(0); it.write(ByteArray(44)) }
        out = raf
        capture.reset(); captureFailure = null
        running = true
        l.start()

        // Mono 16-bit means 2 bytes per frame; for example, 24000 Hz and 60000 ms give 24000 * 2 *
        // 60000 / 1000 = 2,880,000 bytes.
        val maxBytes = (f.sampleRate * 2 * maxDurationMs / 1000).toLong() // 16-bit
        worker = thread(name = "xion-voice-rec", isDaemon = true) {
            val buf = ByteArray(4_096)
            try {
                while (running) {
                    if (capture.isPaused()) { Thread.sleep(20); continue }
                    // The generation is read before the blocking read. If pause or reset runs
                    // during the read, they bump the generation and retain then rejects this
                    // chunk.
                    val epoch = capture.epoch() // generation захвачен до read.
                    val n = l.read(buf, 0, buf.size)
                    if (n > 0) {
                        // epoch и lock не дают записать данные, прочитанные до паузы.
                        capture.retain(epoch, n) {
                            var p = peak
                            var i = 0
                            while (i + 1 < n) {
                                // Assembles a little-endian sample and gets its sign through
                                // toShort; bytes 0x00, 0x80 give -32768, whose abs is 32768.
                                val s = (buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)
                                val a = abs(s.toShort().toInt()); if (a > p) p = a
                                i += 2
                            }
                            peak = p
                            synchronized(raf) { raf.write(buf, 0, n) }
                        }
                        // When the limit is reached, this stops the loop and calls onLimit on the
                        // worker thread, not on the caller's thread.
                        if (capture.bytes() >= maxBytes) { running = false; onLimit() }
                    }
                }
            } catch (e: Exception) {
                // Ошибка учитывается, только если запись не была остановлена штатно.
                if (running) { captureFailure = e; running = false; onLimit() }
            }
        }
    }

    override fun maxAmplitude(): Int { val p = peak; peak = 0; return p }
    /**
     * Setting paused first makes retain reject any chunk already in flight; stop and flush then
     * discard what the line has buffered.
     */
    override fun pause() { capture.setPaused(true); peak = 0; runCatching { line?.stop() }; runCatching { line?.flush() } }
    override fun resume() { line?.flush(); line?.start(); capture.setPaused(false) }
    /**
     * For example, 48000 bytes at 24000 Hz with 2-byte frames give 48000 * 1000 / 48000 = 1000 ms.
     */
    override fun recordedDurationMs(): Long { val f = format ?: return 0L; return (capture.bytes() * 1000 / (f.frameRate * f.frameSize)).toLong() }

    override fun stop() {
        running = false
        line?.let { runCatching { it.stop() }; runCatching { it.close() } }
        worker?.join(1_000)
        // Если поток записи не завершился, файл не финализируется: поток ещё может в него писать.
        if (worker?.isAlive == true) throw IllegalStateException("поток записи не остановился")
        captureFailure?.let { throw it }
        val raf = out ?: throw IllegalStateException("нечего останавливать")
        val f = format ?: throw IllegalStateException("нет формата")
        // Синхронизация с потоком записи на [raf].
        synchronized(raf) {
            // The data length is everything after the 44-byte placeholder written in start.
            val dataLen = raf.length() - 44
            if (dataLen <= 0) throw IllegalStateException("пустая запись")
            raf.seek(0); raf.write(wavHeader(f, dataLen)); raf.close()
        }
        out = null
    }

    override fun release() {
        running = false
        line?.let { runCatching { it.stop() }; runCatching { it.close() } }
        line = null
        worker?.join(1_000)
        runCatching { out?.close() }; out = null
    }

    private fun wavHeader(f: AudioFormat, dataLen: Long): ByteArray {
        val sr = f.sampleRate.toLong(); val ch = f.channels; val bits = f.sampleSizeInBits
        val byteRate = sr * ch * bits / 8
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF chunk size is 36 + dataLen, which is the file length minus the 8 bytes of
        // "RIFF" and the size field itself.
        b.put("RIFF".toByteArray()).putInt((36 + dataLen).toInt())
        b.put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(ch.toShort())
            .putInt(sr.toInt()).putInt(byteRate.toInt()).putShort((ch * bits / 8).toShort()).putShort(bits.toShort())
        b.put("data".toByteArray()).putInt(dataLen.toInt())
        return b.array()
    }
}
