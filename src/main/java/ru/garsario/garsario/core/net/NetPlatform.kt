package ru.garsario.garsario.core.net

/** Platform source of network kind events. */
interface NetPlatform {
    fun activeKind(): NetKind

    /** Closing the returned registration must release its OS callback. */
    fun watch(listener: Listener): AutoCloseable

    interface Listener {
        fun onKind(kind: NetKind)

        /**
         * Carries no kind; NetWatch re-reads the active kind after a delay.
         */
        fun onLost()
    }
}
