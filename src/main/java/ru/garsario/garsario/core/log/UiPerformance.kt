/*
 * Logs elapsed milliseconds since boot, and from a socket message's arrival until its id reaches
 * visible UI state. socketArrival records the first arrival time per id, and visibleState logs
 * those ids and then forgets them.
 */
package ru.garsario.garsario.core.log

object UiPerformance {
    private var bootAt = System.nanoTime()
    private val arrivals = LinkedHashMap<String, Long>()

    @Synchronized fun boot() { bootAt = System.nanoTime(); arrivals.clear() }
    @Synchronized fun clearAccount() = arrivals.clear()

    fun stage(name: String, since: Long = bootAt) {
        // For example, 1_500_000_000 ns elapsed logs ms=1500.
        Log.i("UiPerformance", "$name ms=${(System.nanoTime() - since) / 1_000_000}")
    }

    @Synchronized fun socketArrival(id: String) {
        val now = System.nanoTime()
        // Drop arrivals older than 60 s and keep at most 128 pending ids.
        arrivals.entries.removeAll { now - it.value > 60_000_000_000L }
        arrivals.putIfAbsent(id, now)
        // LinkedHashMap keeps insertion order, so the first key is the oldest arrival and is
        // evicted first.
        while (arrivals.size > 128) arrivals.remove(arrivals.keys.first())
    }

    @Synchronized fun visibleState(ids: List<String>) = ids.forEach { id -> arrivals.remove(id)?.let { stage("socket-ui-state", it) } }
}
