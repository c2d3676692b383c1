/*
 * Places every person of a family tree on a grid and returns a TreeLayout whose anchor methods
 * give the points for drawing lines. compute first indexes parent and spouse relations both ways,
 * then finds each person's generation (row) by memoized recursion over parents. It then assigns
 * columns depth-first from a shared cursor, so leaves and spouses take successive slots and each
 * parent sits midway over its first and last placed child. Generations must be filled before roots
 * are chosen; finally, grid values become world coordinates with padding, and the canvas size
 * follows from the extremes.
 */
package ru.garsario.garsario.feature.tree.formal.layout

import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.feature.tree.formal.data.TreeRelation

/**
 * Размещение древа на сетке.
 *  - ось Y задаётся ПОКОЛЕНИЕМ = максимальное поколение родителя + 1 (корни — 0);
 *  - ось X — рекурсивное размещение: потомки размещаются первыми и идут подряд, родитель центрируется
 *    над крайними потомками; листья и ещё не размещённые супруги занимают следующую свободную позицию.
 */
class TreeLayout(
    val nodes: Map<String, NodeBox>,
    val parentEdges: List<TreeRelation>,
    val spouseEdges: List<TreeRelation>,
    val canvasWidth: Double,
    val canvasHeight: Double,
    val metrics: TreeMetrics,
) {
    /**
     * Horizontal middle of the card's bottom edge, the start point of a parent-to-child path; null
     * when the id has no placed node.
     */
    fun bottom(id: String): Pt? {
        val n = nodes[id] ?: return null
        return Pt(n.x + metrics.nodeW / 2, n.y + metrics.nodeH)
    }

    /**
     * Horizontal middle of the card's top edge, where a parent path ends on the child.
     */
    fun top(id: String): Pt? {
        val n = nodes[id] ?: return null
        return Pt(n.x + metrics.nodeW / 2, n.y)
    }

    /**
     * Card centre, used as both ends of a spouse line.
     */
    fun center(id: String): Pt? {
        val n = nodes[id] ?: return null
        return Pt(n.x + metrics.nodeW / 2, n.y + metrics.nodeH / 2)
    }

    companion object {
        fun compute(tree: FamilyTree, metrics: TreeMetrics = TreeMetrics()): TreeLayout {
            val persons = tree.persons.associateBy { it.id }
            val parentEdges = tree.relations.filter { it.type == "parent" }
            val spouseEdges = tree.relations.filter { it.type == "spouse" }

            val childrenOf = HashMap<String, MutableList<String>>()
            val parentsOf = HashMap<String, MutableList<String>>()
            for (r in parentEdges) {
                childrenOf.getOrPut(r.fromId) { ArrayList() }.add(r.toId)
                parentsOf.getOrPut(r.toId) { ArrayList() }.add(r.fromId)
            }
            val spouseOf = HashMap<String, MutableList<String>>()
            for (r in spouseEdges) {
                spouseOf.getOrPut(r.fromId) { ArrayList() }.add(r.toId)
                spouseOf.getOrPut(r.toId) { ArrayList() }.add(r.fromId)
            }

            // ── Y: поколение = макс. поколение родителя + 1 (при цикле — 0) ─
            val gen = HashMap<String, Int>()
            // Memoizes into gen; stack holds the ids on the current recursion path so that a
            // parent cycle ends instead of recursing forever.
            fun genOf(id: String, stack: MutableSet<String>): Int {
                gen[id]?.let { return it }
                val ps = parentsOf[id].orEmpty()
                if (ps.isEmpty()) { gen[id] = 0; return 0 }
                // Reaching an id already on the stack means a cycle; it gets 0 here, and the outer
                // call for the same id later overwrites that value at the end.
                if (id in stack) { gen[id] = 0; return 0 }
                stack.add(id)
                var g = 0
                for (p in ps) {
                    val pg = genOf(p, stack) + 1
                    if (pg > g) g = pg
                }
                stack.remove(id)
                gen[id] = g
                return g
            }
            persons.keys.forEach { genOf(it, HashSet()) }

            // ── X: рекурсивное размещение поддеревьев ─────────────────────
            val x = HashMap<String, Double>()
            val visited = HashSet<String>()
            var cursor = 0.0
            val step = metrics.nodeW + metrics.hGap

            fun placeSubtree(id: String): Double {
                // A visited id returns its stored x; if it has none yet, because its placement is
                // still in progress, the current cursor is returned instead.
                if (id in visited) return x[id] ?: cursor
                visited.add(id)
                // Children already placed are skipped, so a child shared by two parents is placed
                // only under the first parent that reaches it.
                val children = childrenOf[id].orEmpty().filter { it !in visited }
                val myX: Double
                if (children.isEmpty()) {
                    myX = cursor
                    cursor += step
                } else {
                    val childXs = children.map { placeSubtree(it) }
                    // With children at 0, step and 2·step, the parent lands at step.
                    myX = (childXs.first() + childXs.last()) / 2
                }
                x[id] = myX
                // ещё не размещённые супруги занимают следующие позиции
                for (sp in spouseOf[id].orEmpty()) {
                    if (sp !in visited) {
                        visited.add(sp)
                        x[sp] = cursor
                        cursor += step
                    }
                }
                return myX
            }

            // Roots are persons with no parent edges.
            val roots = persons.keys.filter { parentsOf[it].isNullOrEmpty() }.sortedBy { gen[it] ?: 0 }
            roots.forEach { placeSubtree(it) }
            // Persons not reached from any root, such as those in parent cycles, are placed
            // afterwards.
            persons.keys.forEach { if (it !in visited) placeSubtree(it) }

            // ── Сборка координат (мир + отступ) ─────────────────────────────────────
            val placed = LinkedHashMap<String, NodeBox>()
            var maxX = 0.0
            var maxG = 0.0
            for ((id, p) in persons) {
                val gx = x[id] ?: 0.0
                val gy = (gen[id] ?: 0).toDouble()
                val px = metrics.pad + gx
                // Each generation row is nodeH + vGap tall, so generation 2 starts at pad +
                // 2·(nodeH + vGap).
                val py = metrics.pad + gy * (metrics.nodeH + metrics.vGap)
                placed[id] = NodeBox(p, px, py)
                if (px > maxX) maxX = px
                if (gy > maxG) maxG = gy
            }
            // Width adds one card and the right pad to the rightmost left edge; height counts maxG
            // + 1 rows plus padding on both sides.
            return TreeLayout(
                nodes = placed,
                parentEdges = parentEdges,
                spouseEdges = spouseEdges,
                canvasWidth = maxX + metrics.nodeW + metrics.pad,
                canvasHeight = metrics.pad * 2 + (maxG + 1) * (metrics.nodeH + metrics.vGap),
                metrics = metrics,
            )
        }
    }
}
