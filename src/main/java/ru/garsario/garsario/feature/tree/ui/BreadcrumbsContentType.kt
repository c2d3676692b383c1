package ru.garsario.garsario.feature.tree.ui

/** Тип контента у крошек не задан - всегда null. */
internal class BreadcrumbsContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read keeps the same bounds check as the key, so a bad index throws.
        items[index]
        return null
    }
}
