package ru.garsario.garsario.app.di

/**
 * Application-scoped service locator holding the [AppGraph].
 */
internal object Xion {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var graph: AppGraph
}
