package ru.garsario.garsario.feature.settings.ui

import kotlinx.serialization.Serializable

/**
 * A data object has one instance, so it needs no fields.
 */
@Serializable data object DataStorageRoute
