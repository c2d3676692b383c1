package ru.garsario.garsario.feature.tree.formal.layout

/**
 * Метрики карточек и сеток: стартовые значения + `scaled` для масштабирования.
 */
data class TreeMetrics(
    /** Ширина карточки. */
    val nodeW: Double = 132.0,
    /** Высота карточки. */
    val nodeH: Double = 70.0,
    /** Горизонтальный зазор между карточками. */
    val hGap: Double = 28.0,
    /** Вертикальный зазор между уровнями. */
    val vGap: Double = 96.0,
    /** Внешний отступ сцены. */
    val pad: Double = 60.0,
) {
    /** Все размеры, умноженные на `k`. */
    fun scaled(k: Double): TreeMetrics = TreeMetrics(
        nodeW = nodeW * k,
        nodeH = nodeH * k,
        hGap = hGap * k,
        vGap = vGap * k,
        pad = pad * k,
    )
}
