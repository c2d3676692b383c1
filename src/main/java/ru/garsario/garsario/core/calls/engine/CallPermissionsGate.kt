package ru.garsario.garsario.core.calls.engine

/** Гейт разрешений для звонков. */
interface CallPermissionsGate {
    /** Запрос аудио (и видео при [video]) для звонка. true = всё есть. */
    suspend fun ensure(video: Boolean): Boolean
    /** Статус доступа к камере. */
    suspend fun ensureCamera(): CameraAccess
    /** Открыть настройки приложения. */
    fun openAppSettings()
}
