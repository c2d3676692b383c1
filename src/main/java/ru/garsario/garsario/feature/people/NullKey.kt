package ru.garsario.garsario.feature.people

/** Значение для любого элемента списка — всегда null. */
object NullKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every element maps to the same null value.
     */
    override fun invoke(item: Any?): Any? = null
}
