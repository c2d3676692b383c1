package ru.garsario.garsario.feature.contacts.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.users.data.UsersApi

/**
 * Maps user ids to the names their phone numbers have in the device phone
 * book, merged with the phone contact aliases.
 */
@Singleton
class ContactNames @Inject constructor(
    private val book: PhoneBook,
    private val api: UsersApi,
    private val disk: JsonDiskCache,
    private val phoneAliases: PhoneContactAliases,
) {
    private val current = MutableStateFlow<Map<String, String>>(emptyMap())
    val names: StateFlow<Map<String, String>> = current

    private var desktopNames = emptyMap<String, String>()

    /** Resolved display name for [id], or null when unknown. */
    fun name(id: String?): String? = id?.let { current.value[it] }

    /**
     * Resetting account makes any in-flight refresh fail its generation checks and publish
     * nothing.
     */
    fun clear() {
        account = null
        desktopNames = emptyMap()
        phoneAliases.clear()
        current.value = emptyMap()
    }

    // Generation check so a stale refresh can't clobber a sign-out/account swap.
    @Volatile
    private var account: String? = null

    suspend fun refresh(accountId: String) = withContext(Dispatchers.IO) {
        // A new account starts from empty maps so the previous account's names never show.
        if (account != accountId) {
            current.value = emptyMap()
            desktopNames = emptyMap()
            account = accountId
        }
        phoneAliases.refresh(accountId) { aliases ->
            // The account can switch while the alias fetch is in flight; never
            // publish into a newer account's cache.
            if (account == accountId) current.value = mergeNames(desktopNames, aliases)
        }
        if (account != accountId) return@withContext
        current.value = mergeNames(desktopNames, phoneAliases.names.value)

        if (!book.hasPermission()) {
            desktopNames = emptyMap()
            // Without contacts access only the phone aliases remain.
            current.value = phoneAliases.names.value
            return@withContext
        }
        // A permission revoked mid-read throws SecurityException; treat that
        // as "no contacts access".
        fun fallback() {
            if (account == accountId) {
                desktopNames = emptyMap()
                current.value = phoneAliases.names.value
            }
        }
        try {
            val entries = book.entries()
            // Numbers without a phone key are dropped; when two entries share a key, the later
            // name wins.
            val local = entries.mapNotNull { e -> phoneKey(e.number)?.let { it to e.name } }.toMap()
            val matchKey = "contacts_matched_$accountId"
            val cached = disk.readObjects(matchKey)
            // Publish names from the cached matches before the slower server match, so known names
            // appear early.
            if (account == accountId) {
                desktopNames = resolve(cached ?: emptyList(), local)
                current.value = mergeNames(desktopNames, phoneAliases.names.value)
            }
            // Ask the server which users match the phone book numbers, chunk by chunk.
            val hashes = ContactPhones.prepare(entries.map { it.number })
            val matches = ContactPhones.chunks(hashes).flatMap { chunk ->
                api.matchContacts(buildJsonObject { put("phones", JsonArray(chunk.map { JsonPrimitive(it) })) })
            }
            // Recheck after the network round trip so a refresh for a previous account neither
            // writes its cache nor publishes names.
            if (account != accountId) return@withContext
            disk.writeObjects(matchKey, matches)
            desktopNames = resolve(matches, local)
            current.value = mergeNames(desktopNames, phoneAliases.names.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            fallback()
        } catch (_: Exception) {
            // Transient device or network failure; the alias cache remains usable.
        }
    }

    companion object {
        /**
         * Plus lets the right map win, so a phone alias overrides the phone-book name for the same
         * user id.
         */
        fun mergeNames(desktop: Map<String, String>, phone: Map<String, String>): Map<String, String> =
            desktop + phone

        fun resolve(matches: List<JsonObject>, local: Map<String, String>): Map<String, String> =
            matches.mapNotNull { m ->
                val id = (m["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                val phone = (m["phone"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                val s = phoneKey(phone) ?: return@mapNotNull null
                // Matches whose number is not in the local book are skipped; a repeated id keeps
                // its last name.
                local[s]?.let { id to it }
            }.toMap()
    }
}

/**
 * Ключ номера для сопоставления: только цифры, российские номера приводятся
 * к виду `7…` (`8…` → `7…`). Номер неподходящей длины — `null`.
 */
fun phoneKey(raw: String): String? {
    val digits = raw.filter(Char::isDigit)
    return when {
        // 10 цифр без «+» — российский номер без кода страны.
        digits.length == 10 && !raw.trim().startsWith('+') -> "7$digits"
        // Ten digits written after a "+" are kept as they are, with no country code added.
        digits.length == 10 -> digits
        // Russian trunk prefix: "89161234567" becomes "79161234567".
        digits.length == 11 && digits.startsWith('8') -> "7${digits.drop(1)}"
        // Other 11 to 15 digit numbers are used as they are.
        digits.length in 11..15 -> digits
        else -> null
    }
}
