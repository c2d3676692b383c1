/*
 * Holds one lazily created failure ledger backed by the outbox_failures preferences store.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.platform.AppDirs

internal object OutboxFailures {
    val ledger: OutboxFailureLedger by lazy { OutboxFailureLedger(AppDirs.prefs("outbox_failures")) }
}
