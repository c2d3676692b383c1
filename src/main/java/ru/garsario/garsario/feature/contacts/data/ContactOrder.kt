package ru.garsario.garsario.feature.contacts.data

import java.text.Collator
import java.util.Locale

/**
 * Порядок контактов: сначала контакты с именем, по алфавиту; без имени — в
 * конце. При совпадении имён — по логину, затем по id.
 */
object ContactOrder {

    private val collator: Collator =
        Collator.getInstance(Locale.forLanguageTag("ru-RU")).apply {
            // Case is ignored, but letters with different accents still compare as different.
            strength = Collator.SECONDARY // без учёта регистра
        }

    val comparator: Comparator<MatchedContact> =
        Comparator { a, b ->
            val an = a.fullName
            val bn = b.fullName
            when {
                // Contacts without a name always sort after contacts with one.
                an.isEmpty() && bn.isNotEmpty() -> 1
                an.isNotEmpty() && bn.isEmpty() -> -1
                else -> {
                    val byName = collator.compare(an, bn)
                    if (byName != 0) {
                        byName
                    } else {
                        val byLogin = collator.compare(a.login, b.login)
                        // The final id tie-break gives a total order, so the result does not
                        // depend on input order.
                        if (byLogin != 0) byLogin else a.id.compareTo(b.id)
                    }
                }
            }
        }

    /** Убирает задвоения id и возвращает контакты в нужном порядке. */
    fun arrange(found: List<MatchedContact>): List<MatchedContact> =
        found.distinctBy { it.id }.sortedWith(comparator)
}
