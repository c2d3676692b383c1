/*
 * Turns a KinTree into a drawable family graph in one compute pass. It numbers generations
 * breadth-first from the ego, then groups people into couple or single units. It then places units
 * in columns so each parent unit is centred over its child units, converts unit centres into card
 * corners, and collects parent-unit-to-child edges. compute writes each unit's cx during
 * placement. boxes later derives card rectangles at render time, pulling them toward the ego
 * centre when detailForScale reports the compact level.
 */
package ru.garsario.garsario.feature.tree.family

import kotlin.math.max
import kotlin.math.min

/** Граф семьи поверх [KinTree]: выводит поколения, пары-юниты,
 *  рёбра и колончатую раскладку. */
class KinLayout(
    /** id → верхний-левый угол карточки. */
    val topLeft: Map<String, KinPoint>,
    val units: List<KinUnit>,
    val unitOf: Map<String, KinUnit>,
    /** Рёбра юнит-родитель → ребёнок. */
    val edges: List<KinEdge>,
    val unitById: Map<String, KinUnit>,
    val canvasWidth: Double,
    val canvasHeight: Double,
    /** Центр «я» (я.x+75, я.y+33) — якорь compact-сжатия. */
    val egoCenter: KinPoint
) {
    companion object {
        // Геометрия.
        const val CARD_W = 150.0
        /**
         * ROW_STEP 130 minus CARD_H 66 leaves a 64-unit vertical gap between rows.
         */
        const val CARD_H = 66.0
        const val COUPLE_GAP = 8.0
        const val FRAME_PAD = 7.0
        const val H_GAP = 26.0
        const val ROW_STEP = 130.0

        /**
         * Margin added on every side of the content when shifting cards and sizing the canvas.
         */
        const val PAD = 120.0
        const val COMPACT_BOX = 46.0
        /**
         * Smallest compactFactor, reached at scale 0.3 and below.
         */
        const val COMPACT_K = 0.4

        /**
         * Couple width is 2*150 + 2*7 + 8 = 322. FRAME_PAD only widens the column slot, because
         * card positions below use just COUPLE_GAP.
         */
        fun unitWidth(u: KinUnit): Double =
            if (u.isCouple) 2 * CARD_W + 2 * FRAME_PAD + COUPLE_GAP else CARD_W

        /** Собирает граф и раскладку. */
        fun compute(tree: KinTree): KinLayout {
            // 1) Поколения от «я»: родители -1, дети +1, супруг =.
            val gen = LinkedHashMap<String, Int>()
            // Assignment is first-come, so a person reached by two paths keeps the generation of
            // the earlier one.
            gen[tree.egoId] = 0
            val queue = ArrayDeque<String>()
            queue.addLast(tree.egoId)
            fun visit(other: String?, og: Int) {
                // Unknown ids and already numbered people are skipped, which makes the walk
                // terminate on cyclic links.
                if (other != null && tree.byId.containsKey(other) && !gen.containsKey(other)) {
                    gen[other] = og
                    queue.addLast(other)
                }
            }
            while (queue.isNotEmpty()) {
                val id = queue.removeFirst()
                val p = tree.get(id) ?: continue
                val g = gen.getValue(id)
                visit(p.fatherId, g - 1)
                visit(p.motherId, g - 1)
                tree.childrenOf(id).forEach { visit(it.id, g + 1) }
                visit(p.spouseId, g)
            }
            // People unreachable from the ego fall into generation 0.
            for (id in tree.byId.keys) gen.putIfAbsent(id, 0)

            // 2) Юниты: сначала пары, затем одиночки (скрытые со-родители юнита не получают).
            val hidden = tree.hiddenCoParents()
            val units = ArrayList<KinUnit>()
            val unitOf = LinkedHashMap<String, KinUnit>()
            val unitById = LinkedHashMap<String, KinUnit>()
            var uc = 0

            fun makeUnit(members: List<String>, g: Int) {
                val u = KinUnit("u${uc++}", members, g)
                units += u; unitById[u.id] = u
                members.forEach { unitOf[it] = u }
            }
            // A person already in a unit is not paired again, and the couple takes its first
            // member's generation.
            for ((a, b) in tree.couples()) {
                if (a !in unitOf && b !in unitOf) makeUnit(listOf(a, b), gen[a] ?: 0)
            }
            for (id in tree.byId.keys) {
                if (id !in unitOf && id !in hidden) makeUnit(listOf(id), gen[id] ?: 0)
            }

            // 3) Колончатая раскладка: родитель центрируется над детьми.
            val visited = HashSet<String>()
            // Running x of the next free leaf slot, advanced by the unit width plus H_GAP.
            val cursor = doubleArrayOf(0.0)
            // Scans every person on each call, so the whole placement is quadratic in the number
            // of people.
            fun childUnitsOf(u: KinUnit): List<KinUnit> {
                val out = LinkedHashSet<KinUnit>()
                for (c in tree.byId.values) {
                    val pu = parentUnitOf(unitOf, c) ?: continue
                    val cu = unitOf[c.id] ?: continue
                    if (cu !== u && pu === u) out += cu
                }
                return out.toList()
            }

            // Leaves take the next slot, and parents sit midway between their outermost children.
            // For example, two single leaves get cx 75 and 251 (75 + 150 + 26 + 75), so their
            // parent gets cx 163.
            fun place(u: KinUnit) {
                if (u.id in visited) return
                visited += u.id
                // Children already placed through another parent neither move nor affect centring.
                // If all of them are placed, the unit is treated as a leaf.
                val kids = childUnitsOf(u).filter { it.id !in visited }
                if (kids.isEmpty()) {
                    u.cx = cursor[0] + unitWidth(u) / 2
                    cursor[0] += unitWidth(u) + H_GAP
                } else {
                    kids.forEach { place(it) }
                    u.cx = (kids.minOf { it.cx } + kids.maxOf { it.cx }) / 2
                }
            }
            // Roots, meaning units with no member who has a parent id, are placed first so that
            // descendants line up under them.
            units.filter { !hasParents(tree, it) }
                .forEach { place(it) }
            units.forEach { place(it) } // не достигнутые (циклы/сироты)

            // 4) Абсолютные рамки.
            val topLeft = LinkedHashMap<String, KinPoint>()
            var minX = Double.POSITIVE_INFINITY
            var maxX = Double.NEGATIVE_INFINITY
            var maxG = 0
            var minG = 0
            for (u in units) {
                maxG = max(maxG, u.gen)
                minG = min(minG, u.gen)
            }
            for (u in units) {
                // The highest generation number sits at y = PAD, and each lower one sits ROW_STEP
                // further down. With maxG 1, generation -1 lands at 120 + 2*130 = 380.
                val y = PAD + (maxG - u.gen) * ROW_STEP
                if (u.isCouple) {
                    // members[0] goes left and members[1] goes right, their inner edges COUPLE_GAP
                    // apart around cx.
                    val fX = u.cx - COUPLE_GAP / 2 - CARD_W
                    val mX = u.cx + COUPLE_GAP / 2
                    topLeft[u.members[0]] = KinPoint(fX, y)
                    topLeft[u.members[1]] = KinPoint(mX, y)
                    minX = min(minX, fX); maxX = max(maxX, mX + CARD_W)
                } else {
                    val x = u.cx - CARD_W / 2
                    topLeft[u.members[0]] = KinPoint(x, y)
                    minX = min(minX, x); maxX = max(maxX, x + CARD_W)
                }
            }
            // With no units the canvas falls back to a single card width.
            if (minX == Double.POSITIVE_INFINITY) { minX = 0.0; maxX = CARD_W }
            // Shifts everything horizontally so the leftmost card starts at PAD. The y values
            // already include PAD.
            val dx = PAD - minX
            val shifted = LinkedHashMap<String, KinPoint>().apply {
                topLeft.forEach { (id, p) -> put(id, KinPoint(p.x + dx, p.y)) }
            }

            // 5) Ребра юнит→ребёнок.
            val edges = ArrayList<KinEdge>()
            for (c in tree.byId.values) {
                val pu = parentUnitOf(unitOf, c) ?: continue
                val cu = unitOf[c.id] ?: continue
                if (cu === pu) continue
                // An edge from a couple holding both parents gets no via. Otherwise via names the
                // single parent the child hangs from.
                val bothInCouple = pu.isCouple && c.fatherId != null && c.motherId != null &&
                    pu.members.contains(c.fatherId) && pu.members.contains(c.motherId)
                val via = when {
                    bothInCouple -> null
                    c.fatherId != null && pu.members.contains(c.fatherId) -> c.fatherId
                    c.motherId != null && pu.members.contains(c.motherId) -> c.motherId
                    else -> null
                }
                edges += KinEdge(pu.id, c.id, via)
            }

            val egoBox = shifted[tree.egoId]
            // An ego without a card, for example a hidden one, anchors compact scaling at the
            // origin.
            val egoCenter = if (egoBox == null) KinPoint(0.0, 0.0)
            else KinPoint(egoBox.x + CARD_W / 2, egoBox.y + CARD_H / 2)

            return KinLayout(
                topLeft = shifted,
                units = units,
                unitOf = unitOf,
                edges = edges,
                unitById = unitById,
                canvasWidth = (maxX - minX) + 2 * PAD,
                canvasHeight = 2 * PAD + (maxG - minG + 1) * ROW_STEP,
                egoCenter = egoCenter
            )
        }

        /** Уровень детализации по screen-scale: 0 полный … 3 compact. */
        fun detailForScale(s: Double): Int = when {
            // For example, a scale of 0.6 gives detail 2.
            s >= 0.95 -> 0
            s >= 0.7 -> 1
            s >= 0.5 -> 2
            else -> 3
        }

        /** 1..0.4: плавное сжатие расстояний к центру «я» в compact-режиме. */
        fun compactFactor(scale: Double, detail: Int): Double {
            if (detail < 3) return 1.0
            // Scale 0.5 gives factor 1, scale 0.4 gives 0.7, and scale 0.3 or lower gives 0.4.
            val t = ((0.5 - scale) / 0.2).coerceIn(0.0, 1.0)
            return 1.0 - t * (1.0 - COMPACT_K)
        }

        /** Screen-стабильная толщина обводки (world-единиц): экранная ширина / scale, в пределах 2..16. */
        fun nonScalingWidth(scale: Double): Double =
            (3.5 / (if (scale <= 0.0) 1.0 else scale)).coerceIn(2.0, 16.0)

        /**
         * Prefers a couple unit holding both parents, checking the father's unit before the
         * mother's. Otherwise it falls back to the father's unit, then the mother's. A parent
         * without a unit, such as a hidden one, is passed over.
         */
        private fun parentUnitOf(unitOf: Map<String, KinUnit>, c: KinPerson): KinUnit? {
            c.fatherId?.let { unitOf[it] }?.let { fu ->
                if (fu.isCouple && c.motherId != null && c.motherId in fu.members) return fu
            }
            c.motherId?.let { unitOf[it] }?.let { mu ->
                if (mu.isCouple && c.fatherId != null && c.fatherId in mu.members) return mu
            }
            return c.fatherId?.let { unitOf[it] } ?: c.motherId?.let { unitOf[it] }
        }

        /**
         * True if any member has a father or mother id, even one that is absent from the tree.
         */
        private fun hasParents(tree: KinTree, u: KinUnit): Boolean =
            u.members.any { tree.get(it)?.let { p -> p.fatherId != null || p.motherId != null } == true }
    }

    /** Мировой прямоугольник каждой карточки с учётом compact-сжатия к центру «я». */
    fun boxes(detail: Int, scale: Double): Map<String, KinRect> {
        val k = compactFactor(scale, detail)
        val compact = detail >= 3
        // Compact cards become 46x46 squares, but their centres still come from the full-size card
        // geometry.
        val w = if (compact) COMPACT_BOX else CARD_W
        val h = if (compact) COMPACT_BOX else CARD_H
        return topLeft.mapValues { (_, tl) ->
            val fx = tl.x + CARD_W / 2
            val fy = tl.y + CARD_H / 2
            // Scales each card centre's offset from the ego by k. With k 0.7, a card 200 to the
            // right of the ego moves to 140.
            val cx = egoCenter.x + (fx - egoCenter.x) * k
            val cy = egoCenter.y + (fy - egoCenter.y) * k
            KinRect.fromCenter(cx, cy, w, h)
        }
    }
}
