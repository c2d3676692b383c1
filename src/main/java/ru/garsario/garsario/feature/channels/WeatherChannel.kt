package ru.garsario.garsario.feature.channels

/**
 * The Vladikavkaz weather channel shows only the weather widget.
 */
object WeatherChannel {
    const val ID = "cmur58c2o00019jz3byyebdvp"
    const val SLUG = "vladikavkaz_weather"

    /**
     * Either match is enough, so a null slug still matches by ID.
     */
    fun onlyWidget(id: String, slug: String?): Boolean =
        id == ID || slug == SLUG
}
