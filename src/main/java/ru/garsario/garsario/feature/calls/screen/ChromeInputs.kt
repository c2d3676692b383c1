package ru.garsario.garsario.feature.calls.screen

/**
 * Входные данные для показа хрома звонка.
 *
 *  - direct/video/answered — режим звонка.
 *  - overlayOpen — открыта оверлей-панель.
 *  - banner/held/waiting/talkBack — статусы звонка.
 */
data class ChromeInputs(
    val direct: Boolean,
    val video: Boolean,
    val answered: Boolean,
    val overlayOpen: Boolean = false,
    val banner: Boolean = false,
    val held: Boolean = false,
    val waiting: Boolean = false,
    val talkBack: Boolean = false,
)
