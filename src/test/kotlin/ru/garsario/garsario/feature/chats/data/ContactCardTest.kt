/*
 * Checks ContactCard's vCard reading and its attachment test: the name comes back with folding and
 * escapes undone, the phones come back without a tel: scheme, and oversized or nameless cards give
 * null.
 */
package ru.garsario.garsario.feature.chats.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ContactCardTest {
    @Test
    fun `a vCard gives its name and phones, with folded lines and escapes undone`() {
        val card = ContactCard.parse(
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Петров\\, Иван\r\n  Сергеевич\r\nN:;Петров;;;\r\nTEL;TYPE=cell:+7 900 000-00-00\r\nitem1.TEL:tel:112\r\nEND:VCARD\r\n".toByteArray(),
        )
        // A fold is CRLF plus one space; the second space of the continuation stays, joining the
        // name with a single space.
        assertEquals(ContactCard("Петров, Иван Сергеевич", listOf("+7 900 000-00-00", "112")), card)
    }

    @Test
    fun `oversized or empty cards are not read, and only vcf files count as contacts`() {
        // One byte past 16 KiB is refused, and a blank FN gives null.
        assertNull(ContactCard.parse(ByteArray(16 * 1024 + 1) { 'A'.code.toByte() }))
        assertNull(ContactCard.parse("BEGIN:VCARD\nFN: \nEND:VCARD".toByteArray()))
        // Only a file kind counts, and the extension ignores case.
        assertTrue(ContactCard.isContact(Attachment(kind = "file", url = "u", name = "A.VCF")))
        assertFalse(ContactCard.isContact(Attachment(kind = "image", url = "u", name = "a.vcf")))
    }
}
