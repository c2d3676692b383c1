/*
 * Checks channel addresses and names before creation, and hides posts whose report key is in the
 * hidden set.
 */
package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType

object ChannelRules {
    private val address = Regex("[a-z][a-z0-9_]{3,39}")

    fun validAddress(value: String) = address.matches(value)

    fun canCreate(name: String, slug: String) =
        name.trim().isNotEmpty() && name.length <= 100 && validAddress(slug)

    fun visiblePost(id: String, hidden: Set<String>) =
        ReportKeys.key(ReportTargetType.Post, id) !in hidden
}
