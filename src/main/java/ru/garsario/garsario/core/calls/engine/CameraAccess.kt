package ru.garsario.garsario.core.calls.engine

/** Состояние доступа к камере. */
enum class CameraAccess { Granted, Denied, Blocked }
