package ru.garsario.garsario.app.shell

/** Сочетания клавиш окна. */
enum class Shortcut { NewChat, SearchChats, SearchInChat, Archive, PrevChat, NextChat }
