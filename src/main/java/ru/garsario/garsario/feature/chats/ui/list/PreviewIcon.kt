/*
 * Preview icon kinds, with four call entries split by video and by missed or unanswered outcome.
 */
package ru.garsario.garsario.feature.chats.ui.list

enum class PreviewIcon { Photo, Video, Voice, File, Call, VideoCall, CallMissed, CallNoAnswer }
