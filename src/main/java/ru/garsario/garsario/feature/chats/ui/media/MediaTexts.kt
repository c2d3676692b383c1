/*
 * Holds the Russian user-facing texts for the chat media features: attach menu, video preparation,
 * size limits, voice recording, camera access and media viewing. Most entries are constants. A few
 * functions build text from a byte count, a reason string or page numbers. The size messages turn
 * bytes into megabytes through RuFormats.approxMegabytes and set that figure beside a fixed limit
 * of about 23 MB. That limit is written into the text and is not computed from anything.
 */
package ru.garsario.garsario.feature.chats.ui.media

import ru.garsario.garsario.core.util.RuFormats

/**
 * Тексты для подсистемы медиа. Все пользовательские надписи собраны здесь,
 * чтобы формулировки были в одном месте и не расползались по коду.
 */
internal object MediaTexts {

    // Общая подпись вложения.
    const val ATTACH = "Вложение"

    // Меню прикрепления — пункты шторки.
    const val SHEET_PHOTOS = "Фото (можно несколько)"
    const val SHEET_TAKE_PHOTO = "Снять фото"
    const val SHEET_VIDEO_GALLERY = "Видео из галереи"
    const val SHEET_TAKE_VIDEO = "Снять видео"
    const val SHEET_FILE = "Файл"

    // Подготовка (сжатие) видео.
    const val VIDEO_PREPARING_TITLE = "Готовим видео…"
    const val VIDEO_PREPARING_TEXT = "Делаем ролик легче, чтобы он ушёл даже при слабом интернете. Это займёт немного времени."
    const val CANCEL = "Отменить"
    const val VIDEO_ALREADY_PREPARING = "Одно видео уже готовится — дождитесь, пожалуйста"
    const val VIDEO_COMPRESSOR_BUSY = "Телефон сейчас готовит другое видео — попробуйте, пожалуйста, через минуту"

    // Слишком большое вложение.
    const val VIDEO_TOO_HEAVY_TITLE = "Видео слишком большое"
    /**
     * Only the measured size changes with bytes; the 23 MB figure is literal text, so editing the
     * limit here does not change it in fileTooBig.
     */
    fun videoTooHeavy(bytes: Long) =
        "Этот ролик весит около ${RuFormats.approxMegabytes(bytes)} МБ, а отправить можно примерно до 23 МБ.\n\nСнимите видео покороче — до минуты — и оно уйдёт."
    const val FILE_TOO_BIG_TITLE = "Файл слишком большой"
    /**
     * Same layout as videoTooHeavy with file wording; keep both stated limits in step when
     * editing.
     */
    fun fileTooBig(bytes: Long) =
        "Этот файл весит около ${RuFormats.approxMegabytes(bytes)} МБ, а отправить можно примерно до 23 МБ.\n\nПопробуйте, пожалуйста, отправить файл поменьше."

    const val UNDERSTOOD = "Понятно"

    // Записать голосовое сообщение.
    const val MIC_NEEDED = "Нужен доступ к микрофону"
    /**
     * Desktop wording that points to the Windows privacy settings path instead of a phone
     * permission prompt.
     */
    const val MIC_NEEDED_PC = "Микрофон недоступен. Проверьте, что он подключён, и разрешите доступ: Параметры Windows → Конфиденциальность → Микрофон."
    const val RECORDING = "Идёт запись…"
    const val RECORD_VOICE = "Записать голосовое"
    const val SEND = "Отправить"

    // Доступ к камере — нужен, чтобы снять фото/видео.
    const val CAMERA_NEEDED = "Нужен доступ к камере"
    const val OPEN_SETTINGS = "Настройки"
    /**
     * These start in lowercase, unlike the titles, so they read as a clause after a prefix such as
     * the one error() adds.
     */
    const val NO_CAMERA_APP = "на телефоне не нашлось приложения камеры"
    const val NO_PICKER_APP = "на телефоне не нашлось окна выбора файлов"

    // Ошибка из медиа-утилит.
    fun error(reason: String) = "Ошибка: $reason"

    // Сбой при подготовке вложения.
    const val PHOTO_FAILED = "не удалось подготовить фото"
    /**
     * Lowercase like the reasons above, so they fit after the prefix from error().
     */
    const val FILE_READ_FAILED = "не удалось прочитать файл"
    const val VIDEO_READ_FAILED = "не удалось прочитать видео"

    // Сбой записи голосового.
    const val RECORD_START_FAILED = "не удалось начать запись — возможно, микрофон занят"
    const val RECORD_FAILED = "запись не получилась, попробуйте ещё раз"

    // Просмотр и воспроизведение медиа.
    const val BACK = "Назад"
    const val PLAY = "Воспроизвести"
    const val PAUSE = "Пауза"
    const val OPEN_PHOTO = "Открыть фото"
    const val OPEN_VIDEO = "Открыть видео"
    const val OPEN_FILE = "Открыть файл"
    const val PLAY_FAILED = "Не удалось воспроизвести"
    const val VIDEO_PLAY_FAILED = "Не удалось воспроизвести видео. Проверьте интернет и попробуйте ещё раз."
    const val FILE_DOWNLOAD_FAILED = "Не удалось скачать файл. Проверьте интернет и попробуйте ещё раз."
    const val FILE_NO_APP = "На телефоне нет приложения, которое открывает такие файлы."
    const val FILE_MISSING = "Файла уже нет на компьютере."
    const val PHOTO_LOAD_FAILED = "Не удалось загрузить фото"
    /**
     * The numbers are inserted as given, so pageOf(2, 5) yields "2 из 5"; the caller decides
     * whether counting starts at one.
     */
    fun pageOf(page: Int, total: Int) = "$page из $total"
}
