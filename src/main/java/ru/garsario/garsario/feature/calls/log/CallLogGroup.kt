package ru.garsario.garsario.feature.calls.log

/**
 * Группа записей лога звонков (не пустая). [entry] — первая запись, [count] (> 1) —
 * бейдж количества в заголовке.
 */
data class CallLogGroup(
    val entries: List<CallLogEntry>,
) {
    init {
        // Throws IllegalArgumentException on an empty list; entry and count rely on this.
        require(entries.isNotEmpty())
    }

    val entry: CallLogEntry get() = entries.first()
    val count: Int get() = entries.size

    /** Имя строки с бейджем количества (`Имя (5)`). */
    val title: String get() = entry.title + if (count > 1) " ($count)" else ""
}
