package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Immutable
import java.time.LocalDate

/** Поля формы регистрации. */
@Immutable
data class RegisterFields(
    val phone: String = "",
    val lastName: String = "",
    val firstName: String = "",
    val secondName: String = "",
    val gender: Gender = Gender.Unspecified,
    val maidenName: String = "",
    val birth: LocalDate? = null,
    val birthYearOnly: Boolean = false,
    val login: String = "",
    val password: String = "",
) {
    /** Пароль в строковом представлении скрыт. */
    override fun toString(): String =
        "RegisterFields(phone=$phone, lastName=$lastName, firstName=$firstName, " +
            "secondName=$secondName, gender=$gender, maidenName=$maidenName, birth=$birth, " +
            "birthYearOnly=$birthYearOnly, login=$login, password=•••)"
}
