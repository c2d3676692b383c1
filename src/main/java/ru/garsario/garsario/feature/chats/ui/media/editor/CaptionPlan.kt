package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Правило подписи при многофото-черновике: решает, сколько сообщений отправить
 * и с какими подписями.
 */
object CaptionPlan {

    /** Одно сообщение черновика: его фото и его собственный текст. */
    data class Message<T>(val items: List<T>, val text: String?)

    /**
     * Разбирает черновик на сообщения. Подписи обрезаются через [String.trim], пустая
     * подпись становится null. Если подпись есть не больше чем у первого снимка, все
     * снимки уходят одним сообщением с подписью первого; иначе каждый снимок уходит
     * отдельным сообщением со своей подписью.
     */
    fun <T> plan(items: List<Pair<T, String?>>): List<Message<T>> {
        if (items.isEmpty()) return emptyList()
        /**
         * A missing caption and a blank one are treated the same here.
         */
        val captions = items.map { (_, caption) -> caption?.trim() ?: "" }
        return when {
            // A single item always takes this branch, since drop(1) leaves nothing to check.
            // Example: captions " " and null both become "", so one message with text null.
            captions.drop(1).all { it.isEmpty() } ->
                // подпись может быть только у первого снимка: одно сообщение с ней
                listOf(Message(items.map { (item, _) -> item }, captions.first().ifEmpty { null }))
            else -> items.mapIndexed { index, (item, _) -> Message(listOf(item), captions[index].ifEmpty { null }) }
        }
    }
}
