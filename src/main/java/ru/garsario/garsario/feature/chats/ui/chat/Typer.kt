/*
 * User shown as typing, with an optional avatar URL.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class Typer(val userId: String, val name: String, val avatarUrl: String? = null)
