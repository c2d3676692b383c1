/*
 * Lets Dagger inject TokenStore wherever TokenStorage is requested.
 */
package ru.garsario.garsario.core.api

import dagger.Binds
import dagger.Module

@Module
abstract class TokenStorageModule {
    @Binds
    abstract fun bindTokenStorage(impl: TokenStore): TokenStorage
}
