package ru.garsario.garsario.core.calls.engine

/** Why a call is having network trouble. */
enum class NetTroubleCause { Unknown, NoNetwork, SwitchingNetwork, NoServer, Media }
