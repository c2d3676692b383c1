package ru.garsario.garsario.feature.feed.ui

/** Тип содержимого по умолчанию: для любого элемента возвращает null. */
object FeedListNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument: every item, including null, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
