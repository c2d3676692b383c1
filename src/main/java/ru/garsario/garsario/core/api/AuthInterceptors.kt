package ru.garsario.garsario.core.api

/** Помечает вызовы, которым не нужен Bearer. */
internal const val NO_AUTH_HEADER_NAME = "X-Xion-No-Auth"
/**
 * Header-line form; only presence is checked, so the value is irrelevant.
 */
internal const val NO_AUTH = "$NO_AUTH_HEADER_NAME: 1"
