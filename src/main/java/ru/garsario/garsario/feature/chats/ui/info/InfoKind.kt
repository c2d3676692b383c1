package ru.garsario.garsario.feature.chats.ui.info

/** Which kind of info screen a chat opens; see [InfoMenu.Companion.kindOf]. */
enum class InfoKind { Contact, Group, FamilyHub, Section, Self }
