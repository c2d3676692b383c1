/*
 * Holds one family-tree member as mutable fields and converts it to and from a
 * kotlinx.serialization JsonObject. fromJson reads each key listed in KNOWN through the kin*
 * helpers on the object, and hands the rest to extra via kinExtras. toJson writes the same known
 * fields and then merges extra, so unrecognised keys survive a read-and-write round trip. The
 * display properties are recomputed from the current fields on every access, so they follow later
 * edits without any refresh call.
 */
package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

/**
 * Member of the family tree. Unknown JSON fields are kept in [extra] and written back by [toJson].
 * A missing or null `id` is read as `"null"`.
 */
class KinPerson(
    val id: String,
    var lastName: String = "",
    var firstName: String = "",
    var middleName: String = "",
    var secondName: String = "",
    var maidenName: String = "",
    var gender: String = "unspecified",
    var birthDate: String? = null,
    var birthYearOnly: Boolean = false,
    var matchedUserId: String? = null,
    var avatarUrl: String? = null,
    var createdByUserId: String? = null,
    var visibilityKolen: Int? = null,
    var fatherId: String? = null,
    var motherId: String? = null,
    var spouseId: String? = null,
    var fatherAdopted: Boolean = false,
    var motherAdopted: Boolean = false,
    var placeholder: Boolean = false,
    /** Показывать год рождения в дереве (по умолчанию true). */
    var showBirthYearInTree: Boolean = true,
    val extra: JsonObject = EMPTY,
) {
    val fio: String get() = Names.composeFullName(lastName, firstName, middleName, maidenName)

    /**
     * Falls back to the last name only when the first name is exactly empty, so a first name of
     * spaces still wins; the result can be empty when both names are empty.
     */
    val shortName: String get() = if (firstName.isEmpty()) lastName else firstName

    /**
     * Строки имени для узла дерева: имя, отчество и фамилия (девичья фамилия в скобках).
     * Пустые строки пропускаются.
     */
    val treeNameLines: List<String> get() {
        val ln = DartCompat.trim(lastName)
        val mn = DartCompat.trim(maidenName)
        // For last "Ivanova" and maiden "Petrova" this gives "Ivanova (Petrova)". With only a
        // maiden name it gives "Petrova". With both empty it gives an empty string, which the
        // filter below then drops.
        val visible = when {
            mn.isNotEmpty() && ln.isNotEmpty() -> "$ln ($mn)"
            ln.isEmpty() -> mn
            else -> ln
        }
        // The order is first name, middle name, then surname, so the list holds zero to three
        // lines.
        return listOf(DartCompat.trim(firstName), DartCompat.trim(middleName), visible).filter { it.isNotEmpty() }
    }

    val initial: String
        get() = when {
            // Takes the first character of the untrimmed name, so "anna" gives "A".
            firstName.isNotEmpty() -> firstName.substring(0, 1).uppercase()
            lastName.isNotEmpty() -> lastName.substring(0, 1).uppercase()
            else -> "?"
        }

    /** Year of [birthDate], or null when it is absent or can't be parsed. */
    val birthYear: Int? get() = Names.parseBirthDate(birthDate)?.year

    /**
     * Arguments are positional and must follow the constructor order exactly, so a new field has
     * to be added here in the same slot. The extra object is passed along as the same reference.
     */
    fun copy(): KinPerson = KinPerson(
        id, lastName, firstName, middleName, secondName, maidenName, gender, birthDate,
        birthYearOnly, matchedUserId, avatarUrl, createdByUserId, visibilityKolen, fatherId,
        motherId, spouseId, fatherAdopted, motherAdopted, placeholder, showBirthYearInTree, extra,
    )

    /** Known fields first; [extra] entries are added only for keys not already set. */
    fun toJson(): JsonObject {
        val m = linkedMapOf<String, JsonElement>()
        m["id"] = JsonPrimitive(id)
        m["lastName"] = JsonPrimitive(lastName)
        m["firstName"] = JsonPrimitive(firstName)
        m["middleName"] = JsonPrimitive(middleName)
        m["secondName"] = JsonPrimitive(secondName)
        m["maidenName"] = JsonPrimitive(maidenName)
        m["gender"] = JsonPrimitive(gender)
        // Nullable fields are left out instead of being written as JSON null. Because the key is
        // then absent, an extra entry with that key could fill it in the merge below.
        birthDate?.let { m["birthDate"] = JsonPrimitive(it) }
        m["birthYearOnly"] = JsonPrimitive(birthYearOnly)
        matchedUserId?.let { m["matchedUserId"] = JsonPrimitive(it) }
        avatarUrl?.let { m["avatarUrl"] = JsonPrimitive(it) }
        createdByUserId?.let { m["createdByUserId"] = JsonPrimitive(it) }
        visibilityKolen?.let { m["visibilityKolen"] = JsonPrimitive(it) }
        fatherId?.let { m["fatherId"] = JsonPrimitive(it) }
        motherId?.let { m["motherId"] = JsonPrimitive(it) }
        spouseId?.let { m["spouseId"] = JsonPrimitive(it) }
        m["fatherAdopted"] = JsonPrimitive(fatherAdopted)
        m["motherAdopted"] = JsonPrimitive(motherAdopted)
        m["placeholder"] = JsonPrimitive(placeholder)
        m["showBirthYearInTree"] = JsonPrimitive(showBirthYearInTree)
        // Known keys always take precedence: an extra entry named, for example, "id" is dropped
        // rather than overwriting the real id.
        for ((k, v) in extra) if (k !in m) m[k] = v
        return JsonObject(m)
    }

    companion object {
        /**
         * This is the shared default for extra. It is also used when a person carries no unknown
         * keys.
         */
        internal val EMPTY = JsonObject(emptyMap())

        // Known keys — anything else is carried through `extra`.
        private val KNOWN = setOf(
            "id", "lastName", "firstName", "middleName", "secondName", "maidenName", "gender",
            "birthDate", "birthYearOnly", "matchedUserId", "avatarUrl", "createdByUserId",
            "visibilityKolen", "fatherId", "motherId", "spouseId", "fatherAdopted",
            "motherAdopted", "placeholder", "showBirthYearInTree",
        )

        @Suppress("CyclomaticComplexMethod")
        fun fromJson(j: JsonObject): KinPerson {
            // Missing or JSON-null id becomes the string "null"; non-primitives use their JSON text.
            val idElement = j["id"]
            // A numeric id 42 becomes "42". A string "abc" becomes "abc", because content is used
            // without quotes. An array [1] becomes its JSON text "[1]".
            val id = if (idElement != null && idElement != JsonNull) {
                if (idElement is JsonPrimitive) idElement.content else idElement.toString()
            } else {
                "null"
            }
            // The other flags go through kinIsTrue, but showBirthYearInTree goes through
            // kinIsNotFalse, which keeps it in line with its constructor default of true. Gender
            // falls back to "unspecified" when kinStringOrNull returns null.
            return KinPerson(
                id = id,
                lastName = j.kinString("lastName"),
                firstName = j.kinString("firstName"),
                middleName = j.kinString("middleName"),
                secondName = j.kinString("secondName"),
                maidenName = j.kinString("maidenName"),
                gender = j.kinStringOrNull("gender") ?: "unspecified",
                birthDate = j.kinStringOrNull("birthDate"),
                birthYearOnly = j.kinIsTrue("birthYearOnly"),
                matchedUserId = j.kinStringOrNull("matchedUserId"),
                avatarUrl = j.kinStringOrNull("avatarUrl"),
                createdByUserId = j.kinStringOrNull("createdByUserId"),
                visibilityKolen = j.kinInt("visibilityKolen"),
                fatherId = j.kinStringOrNull("fatherId"),
                motherId = j.kinStringOrNull("motherId"),
                spouseId = j.kinStringOrNull("spouseId"),
                fatherAdopted = j.kinIsTrue("fatherAdopted"),
                motherAdopted = j.kinIsTrue("motherAdopted"),
                placeholder = j.kinIsTrue("placeholder"),
                // Missing `showBirthYearInTree` keeps the year shown (default).
                showBirthYearInTree = j.kinIsNotFalse("showBirthYearInTree"),
                extra = j.kinExtras(KNOWN),
            )
        }
    }
}
