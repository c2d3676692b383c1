/*
 * Checks the pure feed rules used by the statuses screen: joining pages, merging counters,
 * removing and prepending items, paging thresholds, progress-bar sizing and which media paths
 * count as legacy uploads. The functions take and return plain lists and numbers, so no server or
 * coroutines are involved.
 */
package ru.garsario.garsario.feature.statuses

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import ru.garsario.garsario.feature.statuses.data.FeedProgressBars
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StoryContract

class StatusFeedRulesTest {
    private fun item(id: String, likes: Int = 0) = StatusItem(id = id, videoUrl = "/uploads/$id.mp4", likes = likes)

    @Test
    fun `pages join without repeats and fresh counters keep the order`() {
        // Repeats are dropped both across pages and within a page, and each id keeps its first
        // position.
        val feed = StatusFeedOps.appendPage(listOf(item("a"), item("b")), listOf(item("b"), item("c"), item("c")))
        assertEquals(listOf("a", "b", "c"), feed.map { it.id })
        // Counters apply by id only to items already in the feed: c gets 5 likes, and x, which the
        // feed lacks, is ignored.
        val merged = StatusFeedOps.mergeCounters(feed, listOf(item("c", likes = 5), item("x", likes = 9)))
        assertEquals(listOf(0, 0, 5), merged.map { it.likes })
        assertEquals(listOf("n", "a", "c"), StatusFeedOps.prepend(StatusFeedOps.remove(feed, "b"), item("n")).map { it.id })
        assertTrue(StatusFeedOps.shouldLoadMore(1, 3))
        assertFalse(StatusFeedOps.shouldLoadMore(0, 3))
        // A page of 4 clamps to 0 when the second argument is 0.
        assertEquals(0, StatusFeedOps.clampPage(4, 0))
    }

    @Test
    fun `progress bars follow each story up to twenty, then segments`() {
        // A single story gets no bars.
        assertNull(StatusFeedOps.progressBars(1, 0))
        assertEquals(FeedProgressBars(5, 3), StatusFeedOps.progressBars(5, 3))
        assertEquals(FeedProgressBars(20, 19), StatusFeedOps.progressBars(20, 19))
        // Past twenty stories the bars become 20 segments: story 25 of 50 lands on 25 × 20 / 50 =
        // segment 10.
        assertEquals(FeedProgressBars(20, 10), StatusFeedOps.progressBars(50, 25))
    }

    @Test
    fun `only plain upload paths count as legacy story media`() {
        // Only /uploads/ followed by a plain name qualifies; an empty name, a parent step, another
        // host or a query string each disqualify the path.
        assertTrue(StoryContract.legacy("/uploads/a.mp4"))
        assertFalse(StoryContract.legacy("/uploads/"))
        assertFalse(StoryContract.legacy("/uploads/../x"))
        assertFalse(StoryContract.legacy("https://elsewhere.example/uploads/a.mp4"))
        assertFalse(StoryContract.legacy("/uploads/a.mp4?x=1"))
    }
}
