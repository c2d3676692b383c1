package ru.garsario.garsario.feature.tree.ui

import androidx.lifecycle.ViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.family.data.KinRepository

/**
 * ViewModel экрана «Живое дерево» — тонкий слой над [KinRepository].
 */
class LivingTreeViewModel @Inject constructor(
    private val repo: KinRepository,
) : ViewModel() {

    /** Текущий пользователь. */
    val user: StateFlow<UserModel?> = repo.user

    /** Граф семей из репозитория. */
    val tree: StateFlow<KinTree?> = repo.tree

    /** Настройки семьи [familyId] потоком. */
    fun prefs(familyId: String): Flow<FamilyPrefs> = repo.prefs(familyId)

    /** Текущий снимок настроек семьи [familyId]. */
    fun prefsNow(familyId: String): FamilyPrefs = repo.prefsNow(familyId)

    /**
     * id личного (direct) чата с пользователем [userId].
     */
    suspend fun directChatWith(userId: String): String = repo.directChatWith(userId)
}
