/*
 * Pairs optional light and dark theme sides under one shared key.
 */
package ru.garsario.garsario.feature.themes.data

// Группа light/dark с общим ключом.
data class ThemeGroup(
    val key: String,
    val light: AppThemeDto?,
    val dark: AppThemeDto?,
) {
    /**
     * Uses the light side's name first, then the dark one's, and "Тема" if both sides are null.
     */
    val title: String get() = (light ?: dark)?.name ?: "Тема"
    val isDefault: Boolean get() = light?.isDefault == true || dark?.isDefault == true
    fun side(dark: Boolean): AppThemeDto? = if (dark) this.dark else light
}
