/*
 * Builds readable Russian text for a tree-edit request. The request kind picks a heading and
 * decides which JSON payload fields are read. Person and relation kinds resolve ids through the
 * optional FamilyTree to full names. A missing tree, id or person gives an empty string, not an
 * error.
 */
package ru.garsario.garsario.feature.families.ui

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreePerson

/**
 * Человеческий текст заявки на правку дерева.
 */
internal object TreeRequestTexts {
    /**
     * Null or unrecognised kinds get the generic tree-change label.
     */
    fun kindLabel(kind: String?): String = when (kind) {
        "add_person" -> "Добавление человека"
        "edit_person" -> "Изменение данных"
        "add_relation" -> "Новая связь"
        "delete_person" -> "Удаление человека"
        "delete_relation" -> "Удаление связи"
        "link_user" -> "Привязка к пользователю"
        else -> "Изменение дерева"
    }

    /**
     * @param tree дерево, из которого берутся имена людей и связи.
     * Без дерева для связи/человека сводка пустая.
     */
    fun summary(kind: String?, payload: JsonObject, tree: FamilyTree? = null): String = when (kind) {
        "add_person", "edit_person" ->
            Names.composeFullName(
                payload.text("lastName"), payload.text("firstName"),
                payload.text("middleName"), payload.text("maidenName"),
            )

        "add_relation" ->
            relationText(
                payload.text("type"),
                tree?.person(payload.text("fromId")),
                tree?.person(payload.text("toId")),
            )

        "delete_person", "link_user" ->
            tree?.person(payload.text("personId"))?.fio().orEmpty()

        "delete_relation" -> {
            // The payload holds only relationId, so the type and both people come from the tree.
            // If the relation is not found the summary is empty.
            val rel = tree?.relation(payload.text("relationId"))
            if (tree != null && rel != null) {
                relationText(rel.type, tree.person(rel.fromId), tree.person(rel.toId))
            } else {
                ""
            }
        }

        else -> ""
    }

    fun authorLine(authorName: String): String = "от ${authorName}"

    private fun relationText(type: String?, from: TreePerson?, to: TreePerson?): String {
        // Both people are required. Types other than parent and spouse also give "". With parent,
        // from is the parent and to is the child.
        if (from == null || to == null) return ""
        return when (type) {
            "parent" -> "${from.fio()} — родитель, ${to.fio()} — ребёнок"
            "spouse" -> "${from.fio()} и ${to.fio()} — супруги"
            else -> ""
        }
    }

    /**
     * Uses the same name composition as add_person and edit_person, so names read alike in every
     * summary.
     */
    private fun TreePerson.fio(): String =
        Names.composeFullName(lastName, firstName, middleName, maidenName)

    // Строковое значение поля; не-примитив и JSON null дают null.
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
}
