package ru.garsario.garsario.feature.chats.ui.chat

/// Виды пунктов хаба.
enum class HubKind { Events, Announcements, Voting, Tree, Subgroup, More }
