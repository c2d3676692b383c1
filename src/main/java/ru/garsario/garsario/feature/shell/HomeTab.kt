package ru.garsario.garsario.feature.shell

/** Sections of the home rail; [title] is the rail label. */
enum class HomeTab(val title: String) {
    Chats("Чаты"),
    Calls("Звонки"),
    Feed("Лента"),
    Settings("Настройки"),
    Statuses("Статусы"),
    Contacts("Контакты"),
    ;

    companion object {
        val CHATS = Chats
        val SETTINGS = Settings
    }
}
