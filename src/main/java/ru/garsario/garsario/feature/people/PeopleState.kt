package ru.garsario.garsario.feature.people

/** UI state for the People search grid. */
data class PeopleState(
    val query: String = "",
    val people: List<Person> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
