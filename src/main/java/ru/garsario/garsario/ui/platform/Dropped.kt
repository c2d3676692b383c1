package ru.garsario.garsario.ui.platform

import java.awt.image.BufferedImage
import java.io.File

/** Что попало в окно перетаскиванием: файлы с диска или «сырая» картинка. */
sealed interface Dropped {
    data class Files(val files: List<File>) : Dropped
    /**
     * Image data that arrived without a file on disk behind it.
     */
    data class Picture(val image: BufferedImage) : Dropped
}
