/*
 * Checks that ToastActivationLedger hands back a registered notice once per URL. It does so only
 * while the consume check passes; here that check compares the notice's ownership stamp with the
 * current account.
 */
package ru.garsario.garsario.core.push

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ToastActivationLedgerTest {
    @Test
    fun `a toast opens its notice once and only for the account it was made for`() {
        val ownership = NotificationOwnership().apply { accountChanged("u1") }
        val ledger = ToastActivationLedger()
        val notice = DesktopNotice("Анна", "привет", route = "chat", ownerId = "u1", ownerSession = ownership.stamp())
        val url = ledger.register(notice)
        assertEquals(notice, ledger.consume(url) { it.owned(ownership) })
        // A second consume of the same URL finds nothing.
        assertNull(ledger.consume(url) { it.owned(ownership) })

        val earlier = ledger.register(notice)
        ownership.accountChanged("u2")
        // The account changed after registration, so the stamp no longer matches and the notice is
        // withheld.
        assertNull(ledger.consume(earlier) { it.owned(ownership) })
    }
}
