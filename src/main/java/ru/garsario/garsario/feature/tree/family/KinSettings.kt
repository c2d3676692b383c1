package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Settings JSON mapping for the family tree. The local drawing is stored
 * in `relativesTree`; an existing `relatives` value is preserved in
 * `relativesLegacyBackup`. Per-family prefs are stored under `familyPrefs`.
 */
object KinSettings {
    const val LEGACY_BACKUP_KEY = "relativesLegacyBackup"
    const val FAMILY_PREFS_KEY = "familyPrefs"

    private fun orEmpty(settings: JsonObject?): Map<String, JsonElement> = settings ?: emptyMap()

    /** Write the local drawing, keeping the legacy backup and leaving relatives untouched. */
    fun withTree(settings: JsonObject?, tree: KinTree): JsonObject {
        val result = orEmpty(settings).toMutableMap()
        val legacy = result["relatives"]
        // The backup is taken only once and never overwritten, so the first relatives value seen
        // survives later writes.
        if (legacy != null && LEGACY_BACKUP_KEY !in result) {
            result[LEGACY_BACKUP_KEY] = legacy
        }
        // Replaces any previous drawing; relatives itself stays as it was.
        result["relativesTree"] = tree.toJson()
        return JsonObject(result)
    }

    /** Prefs stored for one family; defaults when absent. */
    fun readFamilyPrefs(settings: JsonObject?, familyId: String): FamilyPrefs =
        ((settings?.get(FAMILY_PREFS_KEY) as? JsonObject)
            ?.get(familyId) as? JsonObject)
            ?.let { FamilyPrefs.fromJson(it) }
            ?: FamilyPrefs()

    fun withFamilyPrefs(settings: JsonObject?, familyId: String, prefs: FamilyPrefs): JsonObject {
        val result = orEmpty(settings).toMutableMap()
        // A missing or non-object familyPrefs value starts from empty; other families' entries are
        // kept and only familyId is replaced.
        val all = orEmpty(result[FAMILY_PREFS_KEY] as? JsonObject).toMutableMap()
        all[familyId] = prefs.toJson()
        result[FAMILY_PREFS_KEY] = JsonObject(all)
        return JsonObject(result)
    }
}
