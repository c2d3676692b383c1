/*
 * Lists the three outcomes an update check can report: offered, up to date, or failed.
 */
package ru.garsario.garsario.core.update

enum class UpdateCheckResult { Offered, UpToDate, Failed }
