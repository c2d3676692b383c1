/*
 * Lists the outcomes statusAvatarDestination picks between for an author's avatar.
 */
package ru.garsario.garsario.feature.statuses.ui

enum class StatusAvatarDestination { Default, Status, Choice }
