package ru.garsario.garsario.feature.tree.family

/** ребро unit → ребёнок. */
data class KinEdge(val parentUnitId: String, val childId: String, val via: String?)
