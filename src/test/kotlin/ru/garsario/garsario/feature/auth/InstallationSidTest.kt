/*
 * Checks that installationSid reads the sid claim from a bearer token and accepts it only for the
 * matching user and a well-formed value.
 */
package ru.garsario.garsario.feature.auth

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import ru.garsario.garsario.feature.auth.data.installationSid

class InstallationSidTest {
    /**
     * Only the middle part carries data: the claims JSON in unpadded base64url, as a JWT does.
     */
    private fun jwt(claims: String) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".s"

    @Test
    fun `the installation id is the sid of a bearer issued to the same user`() {
        assertEquals("inst_1-A", installationSid(jwt("""{"sub":"u1","sid":"inst_1-A"}"""), "u1"))
        assertNull(installationSid(jwt("""{"sub":"u2","sid":"inst"}"""), "u1"))
        // A sid with a space, a numeric sid, a different sub or a token without parts all give
        // null.
        assertNull(installationSid(jwt("""{"sub":"u1","sid":"a b"}"""), "u1"))
        assertNull(installationSid(jwt("""{"sub":"u1","sid":7}"""), "u1"))
        assertNull(installationSid("not-a-jwt", "u1"))
    }
}
