package ru.garsario.garsario.feature.tree.family

/** An atom of the horizontal layout: one person or a couple. */
class KinUnit(val id: String, val members: List<String>, val gen: Int) {
    var cx = 0.0
    /**
     * Exactly two members make a couple; one member is a single person.
     */
    val isCouple: Boolean get() = members.size == 2
}
