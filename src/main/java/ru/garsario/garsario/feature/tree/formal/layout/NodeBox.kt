package ru.garsario.garsario.feature.tree.formal.layout

import ru.garsario.garsario.feature.tree.formal.data.TreePerson

/** Размещение узла в мировых координатах (левый‑верхний угол карточки). */
data class NodeBox(val person: TreePerson, val x: Double, val y: Double)
