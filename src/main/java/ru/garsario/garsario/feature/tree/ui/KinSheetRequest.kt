package ru.garsario.garsario.feature.tree.ui

// Что открывает шторка Родни: добавление кого-то из семьи, правка человека или
// смена отца/матери ребёнка.
internal sealed interface KinSheetRequest {
    data class Add(val anchorId: String, val allowed: List<String>, val anchorGender: String?) : KinSheetRequest
    data class Edit(val personId: String) : KinSheetRequest
    /**
     * father is true when the father is being changed, false for the mother.
     */
    data class ChangeParent(val childId: String, val father: Boolean) : KinSheetRequest
}
