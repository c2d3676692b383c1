package ru.garsario.garsario.feature.chats.data

import java.io.File

/** A shared contact card: the name and phone numbers of a vCard (.vcf) attachment. */
data class ContactCard(val name: String?, val phones: List<String>) {
    companion object {
        /** Cards larger than this are not read. */
        private const val MAX_BYTES = 16 * 1024
        private const val MAX_NAME = 1024
        private const val MAX_PHONES = 16
        private const val MAX_PHONE = 64

        /** A file attachment named *.vcf or typed as a vCard. */
        fun isContact(att: Attachment): Boolean =
            att.kind == "file" &&
                (att.name?.endsWith(".vcf", ignoreCase = true) == true ||
                    att.mime?.lowercase()?.let { it == "text/vcard" || it == "text/x-vcard" } == true)

        /**
         * Trims the name and phones, drops blank ones and caps their count and length; null when
         * nothing is left.
         */
        fun sanitize(name: String?, phones: List<String>): ContactCard? {
            val n = name?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_NAME }
            val p = phones.map(String::trim)
                .filter { it.isNotEmpty() && it.length <= MAX_PHONE }
                .distinct()
                .take(MAX_PHONES)
            return if (n == null && p.isEmpty()) null else ContactCard(n, p)
        }

        /** Reads a vCard file; null when it is missing, too large or holds no name or phone. */
        fun read(file: File): ContactCard? {
            if (!file.isFile || file.length() > MAX_BYTES) return null
            return parse(file.readBytes())
        }

        /** Parses vCard bytes (UTF-8); null when over 16 KiB or without a name or phone. */
        fun parse(bytes: ByteArray): ContactCard? {
            if (bytes.size > MAX_BYTES) return null
            // Folded lines (CRLF followed by a space or tab) continue the previous line.
            val lines = bytes.toString(Charsets.UTF_8)
                .replace(Regex("\r\n[ \t]|\n[ \t]"), "")
                .lines()
            var name: String? = null
            val phones = mutableListOf<String>()
            for (line in lines) {
                val colon = line.indexOf(':').takeIf { it > 0 } ?: continue
                val key = line.substring(0, colon).substringBefore(';').substringAfterLast('.').uppercase()
                val value = unescape(line.substring(colon + 1))
                when (key) {
                    "FN" -> if (name.isNullOrBlank()) name = value
                    "TEL" -> phones += value.removePrefix("tel:")
                }
            }
            return sanitize(name, phones)
        }

        private fun unescape(v: String): String =
            v.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\")
    }
}
