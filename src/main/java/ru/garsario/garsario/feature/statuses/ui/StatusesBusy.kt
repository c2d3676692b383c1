/*
 * Which long-running step, if any, the statuses screen is in.
 */
package ru.garsario.garsario.feature.statuses.ui

enum class StatusesBusy { Idle, Preparing, Uploading }
