/*
 * One user found by people search; login and avatar may be null.
 */
package ru.garsario.garsario.feature.people

data class Person(
    val id: String,
    val name: String,
    val login: String?,
    val avatarUrl: String?,
)
