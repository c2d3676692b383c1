package ru.garsario.garsario.feature.feed.ui

/** A post can cite several sources on their own labelled lines or on its final line. */
data class PostSources(val body: String, val urls: List<String>)
