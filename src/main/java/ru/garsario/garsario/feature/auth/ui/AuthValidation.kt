/*
 * Checks form fields and returns, per field, a Russian error message, or null when that field
 * passes.
 */
package ru.garsario.garsario.feature.auth.ui

/** Pure per-field validation of the login and registration forms. */

/** Minimum registration password length. */
const val MIN_PASSWORD_LENGTH = 6

/**
 * The identifier fails on blank input, but the password only on empty, so a password of spaces
 * passes.
 */
fun validateLogin(identifier: String, password: String): LoginErrors = LoginErrors(
    identifier = if (identifier.isBlank()) "Введите телефон или логин" else null,
    password = if (password.isEmpty()) "Введите пароль" else null,
)

/**
 * Phone completeness is decided by the caller's function; a 5-character password fails and a
 * 6-character one passes.
 */
fun RegisterFields.validate(isPhoneComplete: (String) -> Boolean): RegisterErrors = RegisterErrors(
    phone = if (isPhoneComplete(phone)) null else "Введите номер полностью",
    lastName = if (lastName.isBlank()) "Укажите фамилию" else null,
    firstName = if (firstName.isBlank()) "Укажите имя" else null,
    password = if (password.length < MIN_PASSWORD_LENGTH) "Минимум 6 символов" else null,
)
