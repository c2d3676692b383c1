/*
 * Checks the profile data helpers on their own: the edit form's request body, another user's
 * public card parsed from JSON, and reading and writing notification and privacy flags inside one
 * settings object. Each test builds its input directly or parses a JSON literal with xionJson, so
 * no server, coroutine or view model is involved, and every assertion reads a plain return value.
 */
package ru.garsario.garsario.feature.profile

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.profile.data.ProfileEdit
import ru.garsario.garsario.feature.profile.data.ProfileSettings
import ru.garsario.garsario.feature.profile.data.PublicCard

class ProfileDataTest {
    @Test
    fun `the edit form sends trimmed names and a picked birth date`() {
        // The padded surname and bio show trimming on the way into the body, and the blank third
        // and fourth values show that blank fields are accepted.
        val form = ProfileEdit(" Иванова ", "Анна", "", " ", "female", "married", LocalDate.of(1990, 5, 4), true, " о себе ")
        val body = form.toBody()
        assertEquals("Иванова", body["lastName"]!!.jsonPrimitive.content)
        assertEquals("о себе", body["bio"]!!.jsonPrimitive.content)
        assertFalse(body["birthYearOnly"]!!.jsonPrimitive.boolean)
        assertTrue(body.containsKey("birthDate"))
        // A first name of only spaces counts as missing, so the rule is blank after trimming, not
        // just empty.
        assertTrue(form.copy(firstName = "  ").firstNameMissing)
        // With a null date the body leaves out the birthDate key entirely instead of sending null.
        assertFalse(ProfileEdit("И", "А", "", "", "x", "y", null, false, "").toBody().containsKey("birthDate"))
        // A gender value outside the known set falls back to unspecified.
        assertEquals("unspecified", ProfileEdit.normalizeGender("robot"))
    }

    @Test
    fun `another user's card names the person and hides empty fields`() {
        // The phone arrives as an empty string, so the rows check shows that blank fields are
        // dropped rather than shown empty.
        val card = PublicCard.fromJson(xionJson.parseToJsonElement(
            """{"id":"u2","firstName":"Олег","lastName":"Петров","maidenName":"Сидоров","phone":"","bio":"Пишу"}""",
        ).jsonObject)
        // fullName puts the first name, then the last name, then the maiden name in brackets;
        // callTitle puts the last name first and leaves the maiden name out.
        assertEquals("Олег Петров (Сидоров)", card.fullName)
        assertEquals("Петров Олег", card.callTitle)
        assertTrue(card.rows().none { it.value.isBlank() })
    }

    @Test
    fun `notification and privacy flags read defaults and keep other sections on write`() {
        val settings = xionJson.parseToJsonElement(
            """{"notifications":{"calls":false,"feed":"false"},"privacy":{"showPhone":true},"appearance":{"mode":"dark"}}""",
        ).jsonObject
        // The feed flag arrives as the string "false" yet reads as true, and messages is absent
        // and also reads true, so only the JSON boolean for calls overrides its default.
        val notes = ProfileSettings.readFlags(settings, ProfileSettings.NOTIFICATIONS, ProfileSettings.notificationItems.keys, ProfileSettings.NOTIFICATIONS_DEFAULT)
        assertEquals(false, notes["calls"])
        assertEquals(true, notes["feed"])
        assertEquals(true, notes["messages"])
        // With a null settings object every privacy flag takes its default, and here all of them
        // are false.
        val privacy = ProfileSettings.readFlags(null, ProfileSettings.PRIVACY, ProfileSettings.privacyItems.keys, ProfileSettings.PRIVACY_DEFAULT)
        assertTrue(privacy.values.none { it })

        // Writing one privacy flag merges into the existing section: showPhone stays, showBio is
        // added, and the appearance section passes through unchanged.
        val written = ProfileSettings.withFlags(settings, ProfileSettings.PRIVACY, mapOf("showBio" to true))
        val section = written["privacy"] as JsonObject
        assertEquals(true, section["showPhone"]!!.jsonPrimitive.boolean)
        assertEquals(true, section["showBio"]!!.jsonPrimitive.boolean)
        assertEquals(settings["appearance"], written["appearance"])
        // Null settings with an empty change set produce no privacy section.
        assertNull(ProfileSettings.withFlags(null, "x", emptyMap())["privacy"])
    }
}
