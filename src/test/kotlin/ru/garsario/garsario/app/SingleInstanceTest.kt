/*
 * Checks the single-instance handshake inside one process. The first acquire wins and registers
 * the callbacks. A second acquire returns false and hands its file and link to the first. The
 * first instance's callbacks fill the two lists and release the latch.
 */
package ru.garsario.garsario.app

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SingleInstanceTest {
    @Test
    fun `a second launch hands its link and files to the first and shows its window`() {
        val shown = CountDownLatch(1)
        val files = mutableListOf<File>()
        val links = mutableListOf<String>()
        assertTrue(SingleInstance.acquire(onShowRequest = { shown.countDown() }, onFiles = { files += it }, onLink = { links += it }))

        val shared = File.createTempFile("shared", ".txt")
        val link = "heon://notification/0b1c2d3e-4f50-4a6b-8c7d-8e9fa0b1c2d3"
        assertFalse(SingleInstance.acquire(onShowRequest = {}, forward = listOf(shared), links = listOf(link)))

        // The show request arrives on another thread, so the lists are checked only after the
        // latch opens, within five seconds.
        assertTrue(shown.await(5, TimeUnit.SECONDS))
        // The forwarded file is expected back in absolute form, not as the temp path was passed.
        assertEquals(listOf(shared.absoluteFile), files)
        assertEquals(listOf(link), links)
    }
}
