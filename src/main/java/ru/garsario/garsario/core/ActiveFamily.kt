package ru.garsario.garsario.core

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Активная семья — один источник на процесс. */
@Singleton
class ActiveFamily @Inject constructor() {

    private val _id = MutableStateFlow<String?>(null)

    /** id активной семьи, либо null. */
    val id: StateFlow<String?> = _id.asStateFlow()

    /** Записать id активной семьи. */
    fun set(familyId: String?) {
        // Null means no active family; setting the current value again emits nothing.
        _id.value = familyId
    }

}
