/*
 * Runs an AttachViewModel end to end on real files in a temp directory. Events from the view model
 * go into an AttachEventCollector, and its send callback appends to a list, so the test sees
 * exactly what the chat would receive. Main is swapped for a single-thread executor before each
 * test and restored after. The view model is held in a ViewModelStore, and tearDown clears that
 * store before it resets Main, closes the executor and deletes the files.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelStore
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.feature.chats.data.OutboxFiles
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState

/** Dropped files through the attach pipeline to the chat's send callback, as the attach button wires them. */
@OptIn(ExperimentalCoroutinesApi::class)
class AttachPipelineTest {
    /**
     * A real thread rather than a test dispatcher, so the view model's main-thread work keeps
     * running while runBlocking blocks the test thread; it is closed in tearDown only after Main
     * is reset.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val store = ViewModelStore()
    private val dir = Files.createTempDirectory("attach").toFile()

    @BeforeTest fun setUp() = Dispatchers.setMain(main)

    @AfterTest fun tearDown() {
        store.clear()
        Dispatchers.resetMain()
        main.close()
        dir.deleteRecursively()
    }

    @Test
    fun `a dropped file is sent as it is, a photo after the editor, and a file over the limit is refused`() = runBlocking {
        // Put in the store so that tearDown's clear() ends the view model's scope before the
        // directory under it is deleted; the outbox and the cache are separate subfolders.
        val vm = AttachViewModel(OutboxFiles(File(dir, "outbox")), File(dir, "cache")).also { store.put("attach", it) }
        val sent = mutableListOf<OutgoingMedia>()
        // Started before onFiles so the send callback is in place when events arrive; the lambda
        // held in mutableStateOf plays the chat's send callback and records every batch it is
        // given.
        val collector = launch { vm.events.collect(AttachEventCollector(MediaSnackState(), mutableStateOf({ m: List<OutgoingMedia> -> sent += m }))) }
        val doc = File(dir, "отчёт.pdf").apply { writeText("%PDF-1.4") }
        val photo = File(dir, "кот.png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }

        // the sent files and the editor are not flows: a wait on busy alone may miss them, so the whole condition is polled
        suspend fun until(done: () -> Boolean) = withTimeout(10_000) { while (!done()) delay(20) }
        // Three inputs: a document, a photo and a directory. The checks below expect only the
        // document to be sent at once and the photo to wait in the editor.
        vm.onFiles(listOf(doc, photo, dir))
        until { vm.busy.value == 0 && vm.editor?.photos?.isNotEmpty() == true && sent.isNotEmpty() }
        // single() on both levels proves that exactly one message with one attachment went out for
        // the whole drop.
        val file = sent.single().attachments.single()
        assertEquals("file", file.kind)
        assertEquals("%PDF-1.4", File(assertNotNull(file.localPath)).readText())
        assertTrue(file.localPath != doc.path, "the chat gets its own copy")

        // Only sending from the editor turns the photo into a message, and a size of 2 means
        // exactly one more message arrived.
        vm.sendEditor()
        until { vm.busy.value == 0 && sent.size == 2 }
        val image = sent.last().attachments.single()
        // The image arrives with the 64 by 48 size it was written with.
        assertEquals("image" to (64 to 48), image.kind to (image.width to image.height))

        // setLength gives the file its size without writing any data, so the size check runs
        // without filling the disk.
        val big = File(dir, "big.bin").also { RandomAccessFile(it, "rw").use { f -> f.setLength(24_117_249L) } }
        vm.onFiles(listOf(big))
        // The refusal shows up in the dialog flow, not as a send, so the test waits there; sent
        // staying at 2 shows that nothing went out.
        withTimeout(10_000) { vm.dialog.first { it != null } }
        assertIs<AttachDialog.FileTooBig>(vm.dialog.value)
        assertEquals(2, sent.size)
        collector.cancel()
    }
}
