/*
 * Holds one serializable side of a theme, filling defaults for any missing name, flags or palette,
 * and can turn itself back into a smaller JSON object.
 */
package ru.garsario.garsario.feature.themes.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Тема = light/dark пара. У каждой стороны свой id/palette/isDefault.
@Serializable
data class AppThemeDto(
    val id: String,
    val name: String = "Тема",
    val isDefault: Boolean = false,
    val isPreset: Boolean = false,
    val palette: JsonObject = JsonObject(emptyMap()),
) {
    /**
     * Builds a new object with only id, name and palette, so isDefault and isPreset are left out.
     */
    fun asThemeJson(): JsonObject = JsonObject(
        mapOf(
            "id" to JsonPrimitive(id),
            "name" to JsonPrimitive(name),
            "palette" to palette,
        )
    )
}
