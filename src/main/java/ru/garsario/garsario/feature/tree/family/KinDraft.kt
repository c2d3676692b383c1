/*
 * Holds the raw values of a person form. Trimming and the maiden-name rule are applied only when
 * the draft is written out. of(p) builds a draft from an existing node and forces gender to one of
 * the three KinGender values. toNewPerson creates a fresh node with an empty id. applyTo
 * overwrites an existing mutable node. applyToEgo copies only the two visibility fields.
 */
package ru.garsario.garsario.feature.tree.family

import java.time.LocalDate
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

/** Черновик формы персоны. Хранит СЫРЫЕ поля, логика фио/девичьей/пола — в методах
 *  (`toNewPerson/applyTo`). */
data class KinDraft(
    val lastName: String,
    val firstName: String,
    val middleName: String,
    val secondName: String,
    val maidenName: String,
    val gender: String,            // KinGender.*
    val birth: LocalDate?,
    val birthYearOnly: Boolean,
    val visibilityKolen: Int?,
    val showBirthYearInTree: Boolean,
    /** Проверенный аккаунт — разрешает показать аватар профиля на иконке узла. */
    val picked: KinMatch?,
) {
    /**
     * Only the last and first names count, so a draft with just a middle or second name has no
     * name.
     */
    val hasName get() = DartCompat.trim(lastName).isNotEmpty() || DartCompat.trim(firstName).isNotEmpty()
    private val isFemale get() = gender == KinGender.FEMALE
    /** девичья — только на карточке девушки. */
    private val maiden get() = if (isFemale) DartCompat.trim(maidenName) else ""
    /**
     * A null birth date gives a null birthIso, which clears birthDate on the node in both
     * toNewPerson and applyTo.
     */
    val birthIso get() = birth?.let { Names.birthDateToServer(it) }

    /** свежий НОВЫЙ узел из черновика. */
    fun toNewPerson() = KinPerson(
        id = "",
        lastName = DartCompat.trim(lastName),
        firstName = DartCompat.trim(firstName),
        middleName = DartCompat.trim(middleName),
        secondName = DartCompat.trim(secondName),
        maidenName = maiden,
        gender = gender,
        birthDate = birthIso,
        birthYearOnly = birthYearOnly,
        matchedUserId = picked?.id,
        avatarUrl = picked?.avatarUrl,
        visibilityKolen = visibilityKolen,
        showBirthYearInTree = showBirthYearInTree,
    )

    /** записать обратно в существующий узел — ПОЛЬЗОВАТЕЛЬСКИЕ значения БЕЗУСЛОВНО.
     *  Совпадение с аккаунтом ставим, только если аккаунт выбран (прежнее не снимаем). */
    fun applyTo(p: KinPerson) {
        p.lastName = DartCompat.trim(lastName)
        p.firstName = DartCompat.trim(firstName)
        p.middleName = DartCompat.trim(middleName)
        p.secondName = DartCompat.trim(secondName)
        p.maidenName = maiden
        p.gender = gender
        p.visibilityKolen = visibilityKolen
        p.birthDate = birthIso
        p.birthYearOnly = birthYearOnly
        picked?.let {
            p.matchedUserId = it.id
            // If the picked account has no avatar, the node keeps its current avatarUrl.
            p.avatarUrl = it.avatarUrl ?: p.avatarUrl
        }
        // Clears the placeholder flag on every applied draft, whatever the field values are.
        p.placeholder = false
        p.showBirthYearInTree = showBirthYearInTree
    }

    /** запись для ЭГО: только поля видимости. */
    fun applyToEgo(p: KinPerson) {
        p.visibilityKolen = visibilityKolen
        p.showBirthYearInTree = showBirthYearInTree
    }

    companion object {
        /**
         * picked starts as null, so applying an unchanged draft leaves matchedUserId and avatarUrl
         * alone.
         */
        fun of(p: KinPerson) = KinDraft(
            lastName = p.lastName, firstName = p.firstName,
            middleName = p.middleName, secondName = p.secondName,
            maidenName = p.maidenName,
            gender = when (p.gender) {
                // Any other stored value, such as a missing or unknown string, falls through to
                // UNSPECIFIED.
                KinGender.FEMALE -> KinGender.FEMALE
                KinGender.MALE -> KinGender.MALE
                else -> KinGender.UNSPECIFIED
            },
            birth = Names.parseBirthDate(p.birthDate),
            birthYearOnly = p.birthYearOnly,
            visibilityKolen = p.visibilityKolen,
            showBirthYearInTree = p.showBirthYearInTree,
            picked = null,
        )
    }
}
