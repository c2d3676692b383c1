package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.feature.families.data.Membership

/** RU: лимит длины названия подчата. */
const val SUBGROUP_TITLE_MAX = 60

/**
 * RU: право создавать подчат: админ или одобренный модератор родительской
 *  «семьи». Пока список членств не загружен (null), не блокируем.
 */
fun canCreateSubgroup(
    isAdmin: Boolean,
    mine: List<Membership>?,
    familyId: String,
): Boolean =
    isAdmin ||
        mine?.any { it.family.id == familyId && it.isModerator && it.isApproved } != false
