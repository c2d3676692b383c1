package ru.garsario.garsario.feature.tree.formal.ui

import ru.garsario.garsario.feature.tree.formal.data.TreePerson

/** Цель листа: добавление нового родственника или редактирование существующего. */
sealed interface SheetTarget {
    /**
     * A data object has a single instance and a readable toString.
     */
    data object Add : SheetTarget
    data class Edit(val person: TreePerson) : SheetTarget
}
