package ru.garsario.garsario.feature.families.ui

/**
 * Состояние «как пользователь может зайти в семью».
 *
 * - CanJoin — можно подать заявку.
 * - Sent — уже подал, ждёт одобрения.
 * - Member — уже состоит в семье.
 */
enum class JoinState { CanJoin, Sent, Member }
