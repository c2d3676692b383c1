package ru.garsario.garsario.feature.themes.ui

/** Передаёт индекс масштаба текста в [ThemesViewModel.setTextScaleIndex]. */
private class TextScaleSetter(private val viewModel: ThemesViewModel) : (Int) -> Unit {
    /**
     * Passes the index unchecked, so any range check is up to setTextScaleIndex.
     */
    override fun invoke(index: Int) = viewModel.setTextScaleIndex(index)
}
