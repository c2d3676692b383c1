package ru.garsario.garsario.feature.tree.family

/** A view transform in content space: content maps to x*scale + tx, y*scale + ty. */
data class TreeTransform(val scale: Double, val tx: Double, val ty: Double)
