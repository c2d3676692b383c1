package ru.garsario.garsario.feature.chats.ui.chat

// Default for list items: no value for any item.
object ForwardSheetDefaultKey : Function1<Any?, Any?> {
    /**
     * The item is ignored, so the result is null even for null input.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
