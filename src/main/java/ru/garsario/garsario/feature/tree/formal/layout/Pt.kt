package ru.garsario.garsario.feature.tree.formal.layout

/** Точка в мировых координатах древа. */
data class Pt(val x: Double, val y: Double)
