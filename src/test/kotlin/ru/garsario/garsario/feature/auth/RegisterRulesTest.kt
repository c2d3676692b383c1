/*
 * Tests the pure rules behind the log-in and registration forms: field validation, the RU phone
 * mask's formatting and E.164 output, the conversion of RegisterFields into the sent form, and the
 * date picker's conversions and birth range. Everything runs without a UI. The phone mask is fed
 * TextFieldValue pairs, as a text field would deliver them.
 */
package ru.garsario.garsario.feature.auth

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import ru.garsario.garsario.feature.auth.ui.Gender
import ru.garsario.garsario.feature.auth.ui.RegisterFields
import ru.garsario.garsario.feature.auth.ui.RuPhoneMask
import ru.garsario.garsario.feature.auth.ui.isBirthDateSelectable
import ru.garsario.garsario.feature.auth.ui.pickerMillisToDate
import ru.garsario.garsario.feature.auth.ui.toForm
import ru.garsario.garsario.feature.auth.ui.toPickerMillis
import ru.garsario.garsario.feature.auth.ui.validate
import ru.garsario.garsario.feature.auth.ui.validateLogin
import ru.garsario.garsario.feature.auth.ui.yearOnlyBirth

/** Form rules of log-in and registration: validation, the RU phone mask, the sent form, birth dates. */
class RegisterRulesTest {
    /**
     * Simulates one edit as the text field reports it: old text, new text and a cursor that
     * defaults to the end. Returns the masked text.
     */
    private fun type(old: String, text: String, cursor: Int = text.length) =
        RuPhoneMask.onValueChange(TextFieldValue(old), TextFieldValue(text, TextRange(cursor))).text

    @Test
    fun `log-in needs a non-blank identifier and any non-empty password`() {
        assertEquals("Введите телефон или логин", validateLogin("  ", "x").identifier)
        assertEquals("Введите пароль", validateLogin("ann", "").password)
        // A password of spaces is accepted; log-in rejects only an empty one.
        assertTrue(validateLogin("ann", "  ").isValid)
    }

    @Test
    fun `registration needs a full phone, both names and six password characters`() {
        // The phone has 7 of its 11 digits and the last name is blank.
        val errors = RegisterFields(phone = "+7 (916) 123", lastName = " ", firstName = "Ann", password = "12345")
            .validate(RuPhoneMask::isComplete)
        assertEquals("Введите номер полностью", errors.phone)
        assertEquals("Укажите фамилию", errors.lastName)
        assertNull(errors.firstName)
        assertEquals("Минимум 6 символов", errors.password)
        // A number starting with 8 counts as complete, just like one starting with +7.
        assertTrue(RegisterFields("8 (916) 123-45-67", "Lee", "Ann", password = "123456").validate(RuPhoneMask::isComplete).isValid)
    }

    @Test
    fun `the phone mask groups digits as typed and stops at eleven`() {
        // Typing digits into an empty field adds the +7 prefix and opens the bracket.
        assertEquals("+7 (916", type("", "916"))
        assertEquals("+7 (916) 123-45-67", type("+7 (916) 123-45-6", "+7 (916) 123-45-67"))
        // The eleventh digit completes the number, and a twelfth is dropped.
        assertEquals("+7 (916) 123-45-67", type("+7 (916) 123-45-67", "+7 (916) 123-45-678"))
        // A leading 8 is kept as the code and not rewritten to +7.
        assertEquals("8 (916) 1", type("8 (916)", "8 (916)1"))
        // Erasing the plus leaves an empty field, not a bare prefix.
        assertEquals("", type("+", ""))
    }

    @Test
    fun `erasing a separator erases the digit before it`() {
        // Backspace over ") " leaves the same digits; the mask drops the 6 instead.
        assertEquals("+7 (911", type("+7 (916) 1", "+7 (916 1", cursor = 7))
    }

    @Test
    fun `numbers go out in E164 with a leading 8 or no code read as Russian`() {
        assertEquals("+79161234567", RuPhoneMask.toE164("8 (916) 123-45-67"))
        // With no code at all, the ten digits are read as Russian and get +7.
        assertEquals("+79161234567", RuPhoneMask.toE164("916 123 45 67"))
        assertFalse(RuPhoneMask.isComplete("+7 (916) 123-45-6"))
    }

    @Test
    fun `the sent form trims names, drops empty options and keeps the maiden name only for women`() {
        // The gender is Male, so the maiden name should not be sent. The login is blank, and the
        // password has spaces that must survive.
        val fields = RegisterFields(
            phone = "8 (916) 123-45-67", lastName = " Lee ", firstName = "Ann", secondName = "  ",
            gender = Gender.Male, maidenName = "Doe", birth = yearOnlyBirth(1990), birthYearOnly = true,
            login = " ", password = " pw pw ",
        )
        val form = fields.toForm(RuPhoneMask::toE164, acceptTerms = true)
        assertEquals("+79161234567", form.phone)
        assertEquals("Lee", form.lastName)
        assertNull(form.secondName)
        assertNull(form.maidenName)
        assertEquals("male", form.gender)
        // A year-only birth is sent as the first of July at noon UTC.
        assertEquals("1990-07-01T12:00:00.000Z", form.birthDate)
        assertEquals(true, form.birthYearOnly)
        assertNull(form.login)
        assertEquals(" pw pw ", form.password)
        assertEquals("Doe", fields.copy(gender = Gender.Female).toForm(RuPhoneMask::toE164).maidenName)
        // Without a birth date, the year-only flag is left out too.
        assertNull(fields.copy(birth = null).toForm(RuPhoneMask::toE164).birthYearOnly)
    }

    @Test
    fun `picker days floor before 1970 and the birth range is 1900 to today`() {
        // One millisecond before the epoch lands on the previous day because the conversion
        // floors; truncation toward zero would give 1 January 1970.
        assertEquals(LocalDate.of(1969, 12, 31), pickerMillisToDate(-1))
        // Five milliseconds into a day still map to that day.
        assertEquals(LocalDate.of(1955, 3, 4), pickerMillisToDate(LocalDate.of(1955, 3, 4).toPickerMillis() + 5))
        val today = LocalDate.of(2024, 5, 1)
        // Today is selectable and tomorrow is not; the lower bound excludes the last day of 1899.
        assertTrue(isBirthDateSelectable(today.toPickerMillis(), today))
        assertFalse(isBirthDateSelectable(today.plusDays(1).toPickerMillis(), today))
        assertFalse(isBirthDateSelectable(LocalDate.of(1899, 12, 31).toPickerMillis(), today))
    }
}
