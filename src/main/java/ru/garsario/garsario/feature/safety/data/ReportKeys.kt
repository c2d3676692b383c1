package ru.garsario.garsario.feature.safety.data

/** Ключ скрытого контента ("{type}:{id}"). */
object ReportKeys {
    /**
     * Example: Post with id "42" gives "post:42".
     */
    fun key(type: ReportTargetType, id: String): String = "${type.api}:$id"
}
