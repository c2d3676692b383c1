package ru.garsario.garsario.core.net

/** Network reachability state with its user-facing text. */
enum class NetStatus(val text: String) {
    Online(""),
    /**
     * These texts are shown to users, not used as identifiers.
     */
    NoInternet("Нет интернета"),
    NoServer("Нет связи с HEON"),
    Reconnecting("Переподключение…"),
    ServiceUnavailable("Сервис HEON временно недоступен"),
}
