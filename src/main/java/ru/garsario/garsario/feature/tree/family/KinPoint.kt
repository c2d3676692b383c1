package ru.garsario.garsario.feature.tree.family

/** Точка раскладки графа в мировых координатах. */
data class KinPoint(val x: Double, val y: Double)
