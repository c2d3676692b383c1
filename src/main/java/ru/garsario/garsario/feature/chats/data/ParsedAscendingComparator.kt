/*
 * Orders chat messages by createdAt ascending, earliest first; equal timestamps tie.
 */
package ru.garsario.garsario.feature.chats.data

private class ParsedAscendingComparator<T> : Comparator<ChatMessage> {
            override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.createdAt, b.createdAt)
        }
