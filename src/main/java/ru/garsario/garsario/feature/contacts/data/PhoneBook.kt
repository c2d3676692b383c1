/*
 * Reads Windows contact files from the user's Contacts known folder and turns them into {number,
 * name} pairs. entries() lists the folder on the IO dispatcher, keeps `.contact` files of at most
 * 1 MiB sorted by file name, and passes each file's bytes to parse. A file that fails to read or
 * parse contributes nothing. The folder path is resolved again on every access.
 */
package ru.garsario.garsario.feature.contacts.data

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

@Singleton
class PhoneBook @Inject constructor() {

    /** Папка контактов Windows (FOLDERID_Contacts). */
    private val path get() =
        File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Contacts))

    /** Разрешён ли доступ к папке контактов. */
    fun hasPermission(): Boolean =
        runCatching { path.let { it.isDirectory && it.canRead() } }.getOrDefault(false)

    /** Номера телефонов из папки контактов. */
    suspend fun numbers(): List<String> = entries().map { it.number }

    /** {номер, имя} для каждого телефона контактов Windows. */
    suspend fun entries(): List<Entry> = withContext(Dispatchers.IO) {
        // Both a thrown error and a null listing give an empty list.
        val files = runCatching { path.listFiles() }.getOrNull() ?: return@withContext emptyList()
        files
            .filter {
                // The extension match ignores case. Oversized files are skipped before being
                // opened.
                it.isFile && it.extension.equals("contact", true) && it.length() <= 1_048_576
            }.sortedBy { it.name }
            .flatMap { file ->
                runCatching {
                    // Reading one byte past the limit lets parse's require reject a file that grew
                    // after the length check. For example, 1,048,577 bytes fails require, and
                    // runCatching turns that file into no entries.
                    file.inputStream().use { parse(it.readNBytes(MAX_CONTACT_BYTES + 1)) }
                }.getOrDefault(emptyList())
            }
    }

    data class Entry(val number: String, val name: String)

    companion object {
        private const val MAX_CONTACT_BYTES = 1_048_576

        internal fun parse(bytes: ByteArray): List<Entry> {
            require(bytes.size <= MAX_CONTACT_BYTES)
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // Any DOCTYPE makes parsing throw. External entities and XInclude stay off.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                isXIncludeAware = false
                isExpandEntityReferences = false
            }
            val doc = factory.newDocumentBuilder().parse(bytes.inputStream())
            val namespace = "http://schemas.microsoft.com/Contact"
            val name = (doc.getElementsByTagNameNS(namespace, "Name")
                .item(0) as? Element)?.let { nameElement ->
                val formatted = nameElement.parseValue(namespace, "FormattedName")
                // A blank FormattedName falls back to the joined parts. GivenName "Ann", a blank
                // MiddleName and FamilyName "Lee" give "Ann Lee".
                formatted.ifBlank {
                    listOf("GivenName", "MiddleName", "FamilyName")
                        .map { nameElement.parseValue(namespace, it) }
                        .filter(String::isNotBlank)
                        .joinToString(" ")
                }
            }.orEmpty()
            // A contact with no usable name yields no entries, even if it has numbers.
            if (name.isBlank()) return emptyList()

            val numbers = doc.getElementsByTagNameNS(namespace, "PhoneNumber")
            // Every PhoneNumber descendant counts and shares the contact's name. Blank numbers are
            // dropped.
            return (0 until numbers.length).mapNotNull { index ->
                val phone = numbers.item(index) as? Element ?: return@mapNotNull null
                val number = phone.parseValue(namespace, "Number")
                number.takeIf(String::isNotBlank)?.let { Entry(it, name) }
            }
        }

        /**
         * Takes only the first matching descendant's trimmed text. A missing element gives "".
         */
        private fun Element.parseValue(namespace: String, name: String): String =
            getElementsByTagNameNS(namespace, name).item(0)?.textContent?.trim().orEmpty()
    }
}
