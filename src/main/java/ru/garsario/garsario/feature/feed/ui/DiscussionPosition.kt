/*
 * Returns comment count plus one, negatives clamped: -2 gives 1.
 */
package ru.garsario.garsario.feature.feed.ui

fun discussionLastItem(visibleComments: Int): Int = visibleComments.coerceAtLeast(0) + 1
