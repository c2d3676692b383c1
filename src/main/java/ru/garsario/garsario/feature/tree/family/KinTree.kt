/*
 * Keeps a family graph as a map from id to KinPerson, where each person links to father, mother
 * and spouse by id and children are found by scanning for those links. addRelative, removePerson,
 * changeParent and pruneOrphan edit these links in place on the shared map. couples() and
 * hiddenCoParents() derive pairings from spouse links and counts of shared children. The companion
 * loads a tree from the JSON object kept under the settings key of a UserModel and refreshes the
 * ego from the profile, or builds a tree from the older flat relation list. toJson writes egoId
 * and persons and carries unknown top-level keys through from extra.
 */
package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.feature.auth.data.UserModel

/** Граф родственной сети. */
class KinTree(
    val byId: LinkedHashMap<String, KinPerson>,
    val egoId: String = EGO_ID,
    val extra: JsonObject = KinPerson.EMPTY,
) {
    /**
     * getValue throws if egoId is absent from byId; fromJson adds a blank ego when it is missing,
     * so trees built there always resolve it.
     */
    val ego: KinPerson get() = byId.getValue(egoId)

    /**
     * A snapshot in map insertion order; later edits to byId do not change a list already
     * returned.
     */
    val all: List<KinPerson> get() = byId.values.toList()

    operator fun get(id: String?): KinPerson? = if (id == null) null else byId[id]

    /**
     * Builds a new LinkedHashMap in the same order with each person passed through its own copy();
     * extra is handed over as the same object.
     */
    fun copy(): KinTree =
        KinTree(LinkedHashMap(byId.mapValues { it.value.copy() }), egoId, extra)

    /**
     * Linear scan over everyone; adopted children match too, because only ids are compared.
     */
    fun childrenOf(id: String): List<KinPerson> =
        byId.values.filter { it.fatherId == id || it.motherId == id }

    /**
     * Half-siblings count, since one shared parent is enough; the null checks stop two people with
     * no parent from matching each other.
     */
    fun siblingsOf(id: String): List<KinPerson> {
        val p = byId[id] ?: return emptyList()
        return byId.values.filter {
            it.id != id &&
                ((p.fatherId != null && it.fatherId == p.fatherId) ||
                    (p.motherId != null && it.motherId == p.motherId))
        }
    }

    /** Пары партнёров: явный супруг либо партнёр с наибольшим числом общих детей, выбранные взаимно. Мужчина — первым. */
    fun couples(): LinkedHashSet<Pair<String, String>> {
        // Counts shared children per unordered parent pair, keyed with the smaller id first so
        // "p2|p1" and "p1|p2" merge; two children of p1 and p2 give "p1|p2" → 2.
        val shared = LinkedHashMap<String, Int>()
        for (c in byId.values) {
            val f = c.fatherId ?: continue
            val m = c.motherId ?: continue
            // Skips a child listing the same id as both parents, and parents absent from the map.
            if (f == m || f !in byId || m !in byId) continue
            val k = if (f <= m) "$f|$m" else "$m|$f"
            shared[k] = (shared[k] ?: 0) + 1
        }
        val out = LinkedHashSet<Pair<String, String>>()
        val seen = HashSet<String>()
        for (id in byId.keys) {
            val p = couplesPrimaryOf(shared, id) ?: continue
            // A pair is kept only when each side picks the other as primary partner.
            if (p !in byId || couplesPrimaryOf(shared, p) != id) continue
            val x: String
            val y: String
            // The man goes first when exactly one partner is "male"; if both or neither are, id
            // (the side reached first in map order) goes first.
            if (byId.getValue(p).gender == "male" && byId.getValue(id).gender != "male") {
                x = p; y = id
            } else {
                x = id; y = p
            }
            // Each mutual pair is reached from both sides, so the sorted key stops it being added
            // twice.
            val k = if (x <= y) "$x|$y" else "$y|$x"
            if (seen.add(k)) out.add(x to y)
        }
        return out
    }

    /** Люди без родителей, супруга и пары, у каждого ребёнка которых есть другой известный родитель. */
    fun hiddenCoParents(): Set<String> {
        val inCouple = HashSet<String>()
        for (pair in couples()) {
            inCouple.add(pair.first)
            inCouple.add(pair.second)
        }
        val out = LinkedHashSet<String>()
        for (p in byId.values) {
            if (p.id == egoId) continue
            // Only people with no spouse, no couple and no parents of their own are candidates.
            if (p.spouseId != null || p.id in inCouple || p.fatherId != null || p.motherId != null) continue
            val kids = childrenOf(p.id)
            if (kids.isEmpty()) continue
            // Every child must name another parent who exists and differs from p; a child listing
            // p as both parents fails the check.
            if (kids.all { c ->
                    val other = if (c.fatherId == p.id) c.motherId else c.fatherId
                    other != null && other in byId && other != p.id
                }
            ) {
                out.add(p.id)
            }
        }
        return out
    }

    /**
     * One past the largest numeric suffix among "p<digits>" keys; with keys ego, p3, p10 and pX
     * the result is "p11", because non-numeric suffixes are ignored.
     */
    internal fun nextId(): String {
        var max = 0L
        for (k in byId.keys) {
            if (k.startsWith("p")) {
                val n = k.substring(1).toLongOrNull()
                if (n != null && n > max) max = n
            }
        }
        return "p${max + 1}"
    }

    /** Добавить родственника. Возвращает null при неизвестном [anchorId]. */
    fun addRelative(anchorId: String, relation: String, data: KinPerson): KinPerson? {
        val anchor = byId[anchorId] ?: return null
        var gender = data.gender
        if (gender != "male" && gender != "female") {
            gender = if (relation == "spouse") KinRelations.spouseGenderFor(anchor.gender)
            else KinRelations.genderOf(relation)
        }
        // The node always gets a fresh id and only the listed fields; parent, spouse and adoption
        // links in data are not carried over.
        val node = KinPerson(
            id = nextId(),
            lastName = data.lastName,
            firstName = data.firstName,
            middleName = data.middleName,
            secondName = data.secondName,
            maidenName = data.maidenName,
            gender = gender,
            birthDate = data.birthDate,
            birthYearOnly = data.birthYearOnly,
            matchedUserId = data.matchedUserId,
            avatarUrl = data.avatarUrl,
            visibilityKolen = data.visibilityKolen,
            showBirthYearInTree = data.showBirthYearInTree,
        )
        when (relation) {
            "spouse" -> {
                // The anchor's spouseId is overwritten; childrenOf below runs before node is
                // stored, so the new node is never treated as a child.
                anchor.spouseId = node.id
                node.spouseId = anchor.id
                // Дети якоря без второго родителя получают нового супруга вторым родителем.
                for (c in childrenOf(anchor.id)) {
                    if (c.fatherId == anchor.id && c.motherId == null) c.motherId = node.id
                    else if (c.motherId == anchor.id && c.fatherId == null) c.fatherId = node.id
                }
            }
            "father", "adoptedfather" -> {
                // Any previous father link is overwritten; the replaced person stays in the map,
                // and changeParent is the path that prunes it.
                anchor.fatherId = node.id
                anchor.fatherAdopted = relation == "adoptedfather"
            }
            "mother", "adoptedmother" -> {
                anchor.motherId = node.id
                anchor.motherAdopted = relation == "adoptedmother"
            }
            "sister", "brother" -> {
                // Full siblings copy both parent links, including nulls.
                node.fatherId = anchor.fatherId
                node.motherId = anchor.motherId
            }
            "stepbrother", "stepsister" -> {
                // Step-siblings share a single parent: the father if known, else the mother; with
                // neither, the node stays unlinked.
                if (anchor.fatherId != null) node.fatherId = anchor.fatherId
                else if (anchor.motherId != null) node.motherId = anchor.motherId
            }
            "son", "daughter", "adoptedson", "adopteddaughter" -> {
                val adopted = relation == "adoptedson" || relation == "adopteddaughter"
                // Any anchor not "female", including an unknown gender, becomes the father.
                if (anchor.gender == "female") {
                    node.motherId = anchor.id
                    node.motherAdopted = adopted
                } else {
                    node.fatherId = anchor.id
                    node.fatherAdopted = adopted
                }
                // The anchor's spouse fills the empty slot without an adoption flag; a female
                // anchor with spouse p4 gives motherId = anchor and fatherId = p4.
                val sp = anchor.spouseId
                if (sp != null && sp in byId) {
                    if (node.fatherId == null) node.fatherId = sp
                    else if (node.motherId == null) node.motherId = sp
                }
            }
            // grandfather/grandmother/greatgrandfather/greatgrandmother/other — без авто-связи
        }
        // Stored only after all links are set.
        byId[node.id] = node
        return node
    }

    fun removePerson(id: String) {
        // The ego can never be removed.
        if (id == egoId) return
        byId.remove(id)
        // Clears every dangling link to the removed id and resets the matching adoption flag; the
        // removed person's own children and parents are not removed.
        for (p in byId.values) {
            if (p.fatherId == id) { p.fatherId = null; p.fatherAdopted = false }
            if (p.motherId == id) { p.motherId = null; p.motherAdopted = false }
            if (p.spouseId == id) p.spouseId = null
        }
    }

    /** Сменить родителя ребёнка; прежний удаляется, если остался без связей. Возвращает нового родителя или null при неизвестном [childId]. */
    fun changeParent(childId: String, father: Boolean, relation: String, data: KinPerson): KinPerson? {
        val c = byId[childId] ?: return null
        val prevId = if (father) c.fatherId else c.motherId
        // The old link is cleared first, so childrenOf(prevId) in pruneOrphan no longer counts
        // this child, and the slot is left empty if relation does not set it.
        if (father) { c.fatherId = null; c.fatherAdopted = false } else { c.motherId = null; c.motherAdopted = false }
        val node = addRelative(childId, relation, data)
        // Runs after the new parent is attached, so the old parent is removed only when nothing
        // else links to it.
        pruneOrphan(prevId)
        return node
    }

    /**
     * Removes a person only when they have no spouse, no parents, no matched user and no children;
     * null, the ego and unknown ids do nothing.
     */
    fun pruneOrphan(id: String?) {
        if (id == null || id == egoId) return
        val p = byId[id] ?: return
        if (p.spouseId != null) return
        if (p.fatherId != null || p.motherId != null) return
        if (p.matchedUserId != null) return
        if (childrenOf(id).isNotEmpty()) return
        removePerson(id)
    }

    // ─── сериализация (для settings['relativesTree']) ───

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        map["egoId"] = JsonPrimitive(egoId)
        map["persons"] = JsonArray(byId.values.map { it.toJson() })
        // putIfAbsent keeps extra keys from overriding egoId and persons.
        for ((k, v) in extra) map.putIfAbsent(k, v)
        return JsonObject(map)
    }

    /**
     * An explicit spouse present in the map wins; otherwise the partner with the most shared
     * children, skipping partners married to someone else, with ties broken by the smaller id.
     */
    private fun couplesPrimaryOf(shared: LinkedHashMap<String, Int>, id: String): String? {
        val p = byId[id] ?: return null
        val sp = p.spouseId
        if (sp != null && sp in byId) return sp
        var best: String? = null
        var bestN = 0
        for ((key, n) in shared) {
            val parts = key.split("|")
            val other = when (id) {
                parts[0] -> parts[1]
                parts[1] -> parts[0]
                else -> continue
            }
            val op = byId[other]
            val opSpouse = op?.spouseId
            if (opSpouse != null && opSpouse != id) continue
            // Ids compare as strings, so when p10 and p2 share equal counts with id, p10 wins.
            if (n > bestN || (n == bestN && (best == null || other < best))) {
                bestN = n
                best = other
            }
        }
        return best
    }

    companion object {
        const val EGO_ID = "ego"
        const val SETTINGS_KEY = "relativesTree"

        /** Старый ключ дерева в settings — массив записей {relation, ...}. */
        const val LEGACY_KEY = "relatives"

        fun fromJson(j: JsonObject): KinTree {
            val byId = LinkedHashMap<String, KinPerson>()
            // A missing or non-array "persons" gives an empty tree holding only a blank ego.
            val persons = j["persons"] as? JsonArray ?: JsonArray(emptyList())
            for (e in persons) {
                val o = e as? JsonObject ?: continue
                val p = KinPerson.fromJson(o)
                // Non-object entries are skipped, and a later entry with a repeated id replaces
                // the earlier one.
                byId[p.id] = p
            }
            val egoId = j.kinStringOrNull("egoId") ?: EGO_ID
            // Guarantees that the ego getter can resolve egoId.
            if (egoId !in byId) byId[egoId] = KinPerson(id = egoId)
            // Every other top-level key is kept as extra so toJson writes it back.
            return KinTree(byId, egoId, j.kinExtras(setOf("egoId", "persons")))
        }

        /**
         * Дерево из профиля:
         *  - есть settings['relativesTree'] — парсим и освежаем ego из профиля;
         *  - иначе переносим legacy settings['relatives'] через migrateLegacy.
         */
        fun fromUser(user: UserModel): KinTree {
            // Anything other than a JSON object under the key counts as absent, so the legacy list
            // is migrated again on every load until a tree is stored.
            val v2 = user.settingsObject?.get(SETTINGS_KEY) as? JsonObject
            if (v2 != null) {
                val tree = fromJson(v2)
                // The profile overwrites the stored ego's fields on every load.
                refreshEgo(tree, user)
                return tree
            }
            return migrateLegacy(user)
        }

        private fun refreshEgo(tree: KinTree, user: UserModel) {
            val ego = tree[tree.egoId] ?: return
            fillFromProfile(ego, user)
        }

        /**
         * Null optional names from the profile become empty strings; fields such as visibility and
         * avatar display flags are left untouched.
         */
        private fun fillFromProfile(ego: KinPerson, user: UserModel) {
            ego.lastName = user.lastName
            ego.firstName = user.firstName
            ego.middleName = user.middleName.orEmpty()
            ego.secondName = user.secondName.orEmpty()
            ego.maidenName = user.maidenName.orEmpty()
            ego.gender = user.gender
            ego.birthDate = user.birthDate
            ego.birthYearOnly = user.birthYearOnly
            ego.matchedUserId = user.id
            ego.avatarUrl = user.avatarUrl
        }

        /** Перенос старого списка settings['relatives'] в граф. */
        internal fun migrateLegacy(user: UserModel): KinTree {
            val byId = LinkedHashMap<String, KinPerson>()
            val ego = KinPerson(id = EGO_ID)
            fillFromProfile(ego, user)
            byId[EGO_ID] = ego

            val raw = user.settingsObject?.get(LEGACY_KEY) as? JsonArray ?: JsonArray(emptyList())
            // Ids are issued as p1, p2 and so on in the order make runs, so a grandparent later
            // dropped still consumes its number.
            var i = 0
            fun nid(): String { i++; return "p$i" }

            fun make(m: JsonObject, relation: String): KinPerson {
                var last = DartCompat.trim(m.kinString("lastName"))
                var first = DartCompat.trim(m.kinString("firstName"))
                var middle = DartCompat.trim(m.kinString("middleName"))
                // fullName is parsed only when both last and first name are empty after trimming.
                if (last.isEmpty() && first.isEmpty()) {
                    val parsed = parseFullName(m.kinString("fullName"))
                    last = parsed.first; first = parsed.second; middle = parsed.third
                }
                return KinPerson(
                    id = nid(),
                    lastName = last,
                    firstName = first,
                    middleName = middle,
                    secondName = DartCompat.trim(m.kinString("secondName")),
                    maidenName = DartCompat.trim(m.kinString("maidenName")),
                    gender = KinRelations.genderOf(relation),
                    birthDate = m.kinStringOrNull("birthDate"),
                    birthYearOnly = m.kinIsTrue("birthYearOnly"),
                    matchedUserId = m.kinStringOrNull("matchedUserId"),
                )
            }

            var father: KinPerson? = null
            var spouse: KinPerson? = null
            val siblings = ArrayList<KinPerson>()
            val grandfathers = ArrayList<KinPerson>()
            val grandmothers = ArrayList<KinPerson>()
            val greatGrandfathers = ArrayList<KinPerson>()
            val greatGrandmothers = ArrayList<KinPerson>()
            val children = ArrayList<KinPerson>()

            // A missing or empty relation becomes "other", which matches no branch, so that entry
            // is dropped; later father, mother or spouse entries replace earlier links.
            for (e in raw) {
                val m = e as? JsonObject ?: continue
                val rel = m.kinStringOrNull("relation")?.takeIf { it.isNotEmpty() } ?: "other"
                when (rel) {
                    "father" -> { val p = make(m, "father"); father = p; byId[p.id] = p; ego.fatherId = p.id }
                    "mother" -> { val p = make(m, "mother"); byId[p.id] = p; ego.motherId = p.id }
                    "spouse" -> { val p = make(m, "spouse"); spouse = p; byId[p.id] = p }
                    "sister", "brother", "stepsister", "stepbrother" -> { val p = make(m, rel); byId[p.id] = p; siblings.add(p) }
                    "grandfather" -> grandfathers.add(make(m, "father"))
                    "grandmother" -> grandmothers.add(make(m, "mother"))
                    "greatgrandfather" -> greatGrandfathers.add(make(m, "father"))
                    "greatgrandmother" -> greatGrandmothers.add(make(m, "mother"))
                    "son", "daughter", "adoptedson", "adopteddaughter" -> {
                        val c = make(m, rel)
                        val adopted = rel.startsWith("adopted")
                        // The child hangs from the ego as mother when the ego is "female",
                        // otherwise as father.
                        if (ego.gender == "female") { c.motherId = ego.id; c.motherAdopted = adopted }
                        else { c.fatherId = ego.id; c.fatherAdopted = adopted }
                        byId[c.id] = c
                        children.add(c)
                    }
                }
            }

            spouse?.let { sp ->
                for (c in children) if (ego.gender == "female") c.fatherId = sp.id else c.motherId = sp.id
                ego.spouseId = sp.id; sp.spouseId = ego.id
                // An unknown spouse gender is derived from the ego's gender.
                if (sp.gender != "male" && sp.gender != "female") sp.gender = KinRelations.spouseGenderFor(ego.gender)
            }
            // Only the first grandfather and grandmother are kept, always on the father's side.
            val gf = grandfathers.firstOrNull()
            if (grandfathers.isNotEmpty() || grandmothers.isNotEmpty()) {
                // With no father entry, a placeholder male father is created to hold the
                // grandparents.
                val f = father ?: placeholder(nid(), "male").also { father = it }
                if (f.id !in byId) { byId[f.id] = f; ego.fatherId = f.id }
                gf?.let { byId[it.id] = it; f.fatherId = it.id }
                grandmothers.firstOrNull()?.let { byId[it.id] = it; f.motherId = it.id }
            }
            // Great-grandparents attach only to the first grandfather, and are dropped when there
            // is none.
            if (gf != null && (greatGrandfathers.isNotEmpty() || greatGrandmothers.isNotEmpty())) {
                greatGrandfathers.firstOrNull()?.let { byId[it.id] = it; gf.fatherId = it.id }
                greatGrandmothers.firstOrNull()?.let { byId[it.id] = it; gf.motherId = it.id }
            }
            // Runs last so siblings also get a placeholder father; step-siblings receive both of
            // the ego's parents as well.
            for (s in siblings) { s.fatherId = ego.fatherId; s.motherId = ego.motherId }

            return KinTree(byId, EGO_ID)
        }

        private fun placeholder(id: String, gender: String) =
            KinPerson(id = id, gender = gender, placeholder = true)

        /** «Фамилия Имя Отчество (Девичья)» → (фамилия, имя, отчество); остальные слова идут в отчество. */
        internal fun parseFullName(fullName: String): Triple<String, String, String> {
            var s = DartCompat.trim(fullName)
            if (s.isEmpty()) return Triple("", "", "")
            // Only the first parenthesised group is removed, replaced by a space so the words
            // around it stay apart.
            val maiden = Regex("\\(([^)]+)\\)").find(s) // девичья фамилия в скобках отбрасывается
            if (maiden != null) s = s.replaceFirst(maiden.value, " ")
            val parts = splitWhitespace(s)
            val last = parts.getOrElse(0) { "" }
            val first = parts.getOrElse(1) { "" }
            // For "A B C D (E)" the result is ("A", "B", "C D").
            val middle = if (parts.size > 2) parts.subList(2, parts.size).joinToString(" ") else ""
            return Triple(last, first, middle)
        }

        /**
         * Splits on runs of whitespace as DartCompat.isWhitespace defines it, never producing
         * empty tokens.
         */
        private fun splitWhitespace(s: String): List<String> {
            val res = ArrayList<String>()
            val sb = StringBuilder()
            for (ch in s) {
                if (DartCompat.isWhitespace(ch)) {
                    if (sb.isNotEmpty()) res.add(sb.toString())
                    sb.clear()
                } else {
                    sb.append(ch)
                }
            }
            if (sb.isNotEmpty()) res.add(sb.toString())
            return res
        }
    }
}
