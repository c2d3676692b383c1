package ru.garsario.garsario.app

import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.AuthStatus

// "<userId>:<epoch>" for an authenticated user, otherwise null.
internal fun authSessionKey(state: AuthState, epoch: Long): String? =
    if (state.status == AuthStatus.Authenticated) state.user?.id?.let { "$it:$epoch" } else null
