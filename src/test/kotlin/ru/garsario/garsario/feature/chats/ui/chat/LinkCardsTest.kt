/*
 * Checks heonLinkContent, which turns links to the app's own host into link cards, cuts them out
 * of the text and leaves links to other hosts in place.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.test.Test
import kotlin.test.assertEquals

/** Cards for the app's own links: one per link, cut out of the text, titled by the line above. */
class LinkCardsTest {
    @Test
    fun `links to the app become cards and leave the text, others stay`() {
        val content = heonLinkContent("Наш канал\nhttps://heon.example/channel/ch42 https://heon.example/channel/ch42 и https://other.example")
        // Both copies of the repeated link are cut, which leaves the spaces around them, and the
        // other host's link stays in the text.
        assertEquals("Наш канал\n  и https://other.example", content.text)
        assertEquals(1, content.cards.size)
        assertEquals("https://heon.example/channel/ch42", content.cards.single().url)
        // A plain-http link and a link with user info before its host produce no card.
        assertEquals(emptyList(), heonLinkContent("http://heon.example/channel/x https://user@heon.example/a").cards)
    }
}
