/*
 * Checks AppConfig.mediaUrl: an /uploads path is joined to the API base, a plain https URL passes
 * unchanged, and anything else gives null.
 */
package ru.garsario.garsario.core.config

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AppConfigTest {
    @Test
    fun `media URLs take the base for uploads and accept only plain https`() {
        assertEquals("${AppConfig.API_BASE_URL}/uploads/a.jpg", AppConfig.mediaUrl("/uploads/a.jpg"))
        assertEquals("https://cdn.example/x.png", AppConfig.mediaUrl("https://cdn.example/x.png"))
        assertNull(AppConfig.mediaUrl(null))
        assertNull(AppConfig.mediaUrl(""))
        // A backslash, plain http, user info, an explicit port, a fragment or a path outside
        // /uploads each make the URL rejected.
        assertNull(AppConfig.mediaUrl("/uploads/a\\b.jpg"))
        assertNull(AppConfig.mediaUrl("http://cdn.example/x.png"))
        assertNull(AppConfig.mediaUrl("https://user@cdn.example/x.png"))
        assertNull(AppConfig.mediaUrl("https://cdn.example:8443/x.png"))
        assertNull(AppConfig.mediaUrl("https://cdn.example/x.png#top"))
        assertNull(AppConfig.mediaUrl("/other/a.jpg"))
    }
}
