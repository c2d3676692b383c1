package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject

/**
 * Детали семьи + статус текущего пользователя.
 */
data class FamilyDetail(
    val family: Family,
    val personsCount: Int,
    val myMembership: MyMembership?,
) {
    val id get() = family.id
    val name get() = family.name

    /**
     * Moderator rights need both the moderator role and approved status, so a pending or rejected
     * moderator entry grants nothing.
     */
    val isModerator get() = myMembership?.role == "moderator" && myMembership.status == "approved"
    val isMember get() = myMembership?.status == "approved"
    val isJoinPending get() = myMembership?.status == "pending"

    /** Можно ли подать заявку — нет членства или прошлое отклонено. */
    val canJoin get() = myMembership == null || myMembership.status == "rejected"

    /** Редактирование герба — модератор или системный админ (без вступления). */
    fun canEditCrest(isAdmin: Boolean) = isModerator || isAdmin

    companion object {
        /**
         * A missing or non-object myMembership becomes null, which makes canJoin true; a missing
         * persons count reads as 0.
         */
        fun fromJson(j: JsonObject) = FamilyDetail(
            family = Family.fromJson(j),
            personsCount = j.count("persons"),
            myMembership = (j["myMembership"] as? JsonObject)?.let(MyMembership::fromJson),
        )
    }
}
