package ru.garsario.garsario.feature.themes.ui

/** Ключ по умолчанию для элементов списка: всегда `null`. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy grid key items by position instead.
     */
    override fun invoke(item: Any?): Any? = null
}
