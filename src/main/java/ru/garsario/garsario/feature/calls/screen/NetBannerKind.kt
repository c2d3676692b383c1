/*
 * Network banner kinds; NetBanner treats every kind except Restored as an alarm.
 */
package ru.garsario.garsario.feature.calls.screen

enum class NetBannerKind { Mine, Mic, Restored, Blocked, Disconnected }
