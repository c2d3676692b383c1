/*
 * Turns a selected public profile card into a vCard 3.0 contact file. fromPublicProfile validates
 * the card and normalizes the name and phone. vCard renders the lines, and write stores them in
 * the media prep directory under a random name. The constructor is private, so every instance has
 * passed fromPublicProfile's checks.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.nio.file.Files
import java.util.UUID
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles
import ru.garsario.garsario.feature.profile.data.PublicCard

class ContactExport private constructor(
    val name: String,
    val phone: String?,
    val fileName: String,
) {
    /**
     * Each line goes through fold before joining with CRLF, and a trailing CRLF ends the last
     * line. With no phone the card has five lines.
     */
    fun vCard(): String =
        buildList {
            add("BEGIN:VCARD")
            add("VERSION:3.0")
            add("FN:${escape(name)}")
            add("N:;${escape(name)};;;")
            phone?.let { add("TEL:$it") }
            add("END:VCARD")
        }.joinToString("\r\n", postfix = "\r\n") { fold(it) }

    fun write(files: MediaPrepFiles): File {
        val out = File(files.prepDir, fileName)
        // createFile fails if the file already exists, so an existing file is never overwritten.
        // If the write fails, the partial file is deleted.
        Files.createFile(out.toPath())
        try {
            out.writeText(vCard(), charset = Charsets.UTF_8)
            return out
        } catch (error: Exception) {
            out.delete()
            throw error
        }
    }

    companion object {
        fun fromPublicProfile(selectedId: String, card: PublicCard): ContactExport {
            // Throws IllegalArgumentException when selectedId is blank, differs from the card id,
            // or names a system account.
            require(selectedId.isNotBlank() && selectedId == card.id && !SystemAccount.isSystem(card.id))
            // CRLF and lone CR both become LF, so only one kind of line break reaches the checks
            // and escaping.
            val name = card.fullName.trim().ifBlank { card.login.trim() }.replace("\r\n", "\n").replace('\r', '\n')
            require(name.isNotBlank() && name.length <= 1024 && validText(name))
            // Keep the phone only if it looks like a number with 3 to 15 digits.
            val phone = card.phone?.trim()?.takeIf {
                it.length <= 64 && it.matches(Regex("""\+?[0-9 () .-]+""")) && it.count(Char::isDigit) in 3..15
            }
            // A new random UUID per export keeps file names distinct, which write's createFile
            // depends on.
            return ContactExport(name, phone, "HEON-contact-${UUID.randomUUID()}.vcf")
        }
    }
}
