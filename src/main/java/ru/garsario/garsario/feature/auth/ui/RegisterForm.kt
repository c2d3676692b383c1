package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Immutable

/**
 * Полная анкета регистрации. [login] — желаемый login, либо null, если он не задан.
 * [maidenName] заполнен только для [Gender.Female]. [birthDate] — ISO-строка
 * `…T12:00:00.000Z`, либо null, если дата рождения не указана (тогда и [birthYearOnly] — null).
 *
 * [password] не выводится в [toString].
 */
@Immutable
data class RegisterForm(
    val phone: String,
    val firstName: String,
    val lastName: String,
    val secondName: String?,
    val maidenName: String?,
    val gender: String?,
    val birthDate: String?,
    val birthYearOnly: Boolean?,
    val login: String?,
    val password: String,
    val acceptTerms: Boolean = false,
) {
    /**
     * Overridden by hand so the password never reaches logs; a new field added to the constructor
     * must also be added here, or it will be missing from the output.
     */
    override fun toString(): String =
        "RegisterForm(phone=$phone, firstName=$firstName, lastName=$lastName, " +
            "secondName=$secondName, maidenName=$maidenName, gender=$gender, " +
            "birthDate=$birthDate, birthYearOnly=$birthYearOnly, login=$login, " +
            "password=•••, acceptTerms=$acceptTerms)"
}
