package ru.garsario.garsario.ui.platform

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/** Синхронное чтение/запись системного clipboard на десктопе. */
object DesktopClipboard {
    /** Текст в clipboard, либо null. */
    fun text(): String? = try {
        // Non-text content, a busy clipboard or any other failure gives null rather than an
        // exception.
        Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
    } catch (_: Throwable) { null }

    /** Копирует в clipboard. */
    fun copyText(text: String): Boolean = try {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null); true
    } catch (_: Throwable) { false }
}
