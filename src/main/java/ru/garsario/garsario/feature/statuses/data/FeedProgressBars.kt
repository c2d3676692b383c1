package ru.garsario.garsario.feature.statuses.data

/** Полосы прогресса над лентой: [count] полос, заполнены полосы до [current] включительно. */
data class FeedProgressBars(val count: Int, val current: Int)
