package ru.garsario.garsario.feature.calls.screen.invite
