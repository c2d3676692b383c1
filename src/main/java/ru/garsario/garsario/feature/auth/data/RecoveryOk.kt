/*
 * Serializable value holding one boolean flag, encoded and decoded under the key ok.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryOk(val ok: Boolean)
