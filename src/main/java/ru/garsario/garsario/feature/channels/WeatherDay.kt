/*
 * One forecast day: the low, the high and a weather symbol.
 */
package ru.garsario.garsario.feature.channels

import java.time.LocalDate

data class WeatherDay(
    val date: LocalDate,
    val low: Double,
    val high: Double,
    val symbol: String,
)
