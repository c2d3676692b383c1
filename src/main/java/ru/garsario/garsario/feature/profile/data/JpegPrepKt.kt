package ru.garsario.garsario.feature.profile.data
