/*
 * Enumerates why an avatar shows no per-user identity; avatarUserId filters on it.
 */
package ru.garsario.garsario.ui.avatar

/**
 * Why an avatar gets no per-user color; only UnknownIdentity still lets an id through.
 */
enum class AvatarNonUserReason {
    Group,
    Channel,
    Family,
    System,
    UnknownIdentity,
    UnlinkedKin,
    Preview,
}
