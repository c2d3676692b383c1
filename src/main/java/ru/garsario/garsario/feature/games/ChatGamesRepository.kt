/*
 * Builds the ChatGamesApi implementation once per repository from the injected Retrofit.
 */
package ru.garsario.garsario.feature.games

import javax.inject.Inject

import retrofit2.Retrofit

class ChatGamesRepository @Inject constructor(retrofit: Retrofit) {
    internal val api: ChatGamesApi = retrofit.create(ChatGamesApi::class.java)
}
