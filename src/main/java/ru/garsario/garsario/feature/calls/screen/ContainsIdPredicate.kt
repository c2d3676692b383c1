/*
 * Suspending predicate that is true when a people map holds an entry keyed by the stored id.
 */
package ru.garsario.garsario.feature.calls.screen

internal class ContainsIdPredicate (
    private val id: String
) : suspend (Map<String, CallPerson>) -> Boolean {
    override suspend fun invoke(
        it: Map<String, CallPerson>
    ): Boolean = it.containsKey(id)
}
