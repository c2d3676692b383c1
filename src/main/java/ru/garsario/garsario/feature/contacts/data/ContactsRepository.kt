package ru.garsario.garsario.feature.contacts.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Находит, кто из контактов телефонной книги зарегистрирован, и сохраняет
 * результат в дисковый кеш.
 */
@Singleton
class ContactsRepository(
    /** Телефоны из телефонной книги. */
    private val numbers: suspend () -> List<String>,
    private val match: suspend (List<String>) -> List<JsonObject>,
    /** Постоянный кеш последнего результата; по умолчанию выключен. */
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
    /** Локальные имена из телефонной книги по id аккаунта; может отсутствовать. */
    private val localNames: ContactNames? = null,
) {
    // Конструктор для внедрения зависимостей; остальные вызовы идут через основной.
    @Inject constructor(
        phoneBook: PhoneBook,
        users: UsersRepository,
        disk: JsonDiskCache,
        localNames: ContactNames,
    ) : this(phoneBook::numbers, users::matchContacts, disk, localNames)

    /**
     * Сопоставляет номера телефонной книги на сервере и обновляет кеш. Если
     * запрос падает, исключение уходит вызывающему, а кеш не трогается.
     */
    suspend fun findInPhoneBook(): List<MatchedContact> {
        val phones = ContactPhones.prepare(numbers())
        // With no numbers there is no request and the cache stays as it was.
        if (phones.isEmpty()) return emptyList()

        val found = mutableListOf<JsonObject>()
        // Пачками: у сервера лимит номеров на один запрос.
        for (chunk in ContactPhones.chunks(phones)) {
            // Chunks are sent one after another. If any request fails, the method throws before
            // the cache write, so partial results are never saved.
            found += match(chunk)
        }
        // Raw objects are cached, so local names and order are recomputed on every read.
        disk.writeObjects(DISK_KEY, found)
        return arrange(found)
    }

    /** Последний сохранённый результат, без похода к телефонной книге и серверу. */
    suspend fun saved(): List<MatchedContact>? =
        disk
            .readObjects(DISK_KEY)
            ?.let(::arrange)

    /**
     * Готовые для отображения контакты: к каждому добавляется локальное имя из
     * телефонной книги, если оно есть.
     *
     * Записи, которые не разбираются в [MatchedContact], отбрасываются.
     */
    private fun arrange(objects: List<JsonObject>): List<MatchedContact> {
        // Entries that fail to parse are dropped without an error.
        val contacts = objects.mapNotNull { runCatching { MatchedContact.fromJson(it) }.getOrNull() }
        // Without localNames, localName is always null.
        val named = contacts.map { it.copy(localName = localNames?.name(it.id)) }
        return ContactOrder.arrange(named)
    }

    private companion object {
        const val DISK_KEY = "contacts_matched"
    }
}
