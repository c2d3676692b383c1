/*
 * One forecast hour; wind and precipitation can be null.
 */
package ru.garsario.garsario.feature.channels

import java.time.Instant

data class WeatherHour(
    val time: Instant,
    val temperature: Double,
    val wind: Double?,
    val symbol: String,
    val precipitation: Double?,
)
