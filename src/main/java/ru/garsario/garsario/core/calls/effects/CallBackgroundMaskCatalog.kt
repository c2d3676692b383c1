/*
 * Holds the fixed lists of call backgrounds and face masks offered to the calls effects code. Most
 * backgrounds go through the private helper, which derives an image path from the id. Masks join a
 * built-in list with entries mapped from CallEffectsCatalog.effects. Both lists are read-only vals
 * built once, when the object is initialized, and take no input.
 */
package ru.garsario.garsario.core.calls.effects

/**
 * Being a Kotlin object, both lists are built on first access to any member and then shared by
 * every caller, so masks reads CallEffectsCatalog.effects only that once.
 */
object CallBackgroundMaskCatalog {
    /**
     * Only the first two entries, none and blur, are built directly with a null asset path, so
     * they carry no image file. Every other entry goes through background(), which fills in the
     * path. Entries keep the written order: a category such as Природа recurs in separate runs
     * rather than one block. No id repeats among the 34 entries, and desert and desert_dunes are
     * distinct ids with distinct files.
     */
    val backgrounds: List<CallBackground> = listOf(
        CallBackground("none", "Без фона", "Основные", null),
        CallBackground("blur", "Размытие", "Основные", null),
        background("office_sunlight", "Солнечный офис", "Работа"),
        background("office_loft", "Офис в лофте", "Работа"),
        background("office_boardroom", "Переговорная", "Работа"),
        background("library", "Библиотека", "Работа"),
        background("living_scandi", "Скандинавская гостиная", "Интерьеры"),
        background("living_warm", "Уютная гостиная", "Интерьеры"),
        background("studio_minimal", "Светлая студия", "Интерьеры"),
        background("bedroom_cozy", "Уютная спальня", "Интерьеры"),
        background("kitchen_modern", "Современная кухня", "Интерьеры"),
        background("villa_terrace", "Терраса виллы", "Интерьеры"),
        background("cabin", "Лесной домик", "Интерьеры"),
        background("chalet", "Горное шале", "Интерьеры"),
        background("mountain_alps", "Альпы", "Природа"),
        background("mountain_caucasus", "Кавказские горы", "Природа"),
        background("lake", "Горное озеро", "Природа"),
        background("forest", "Зелёный лес", "Природа"),
        background("waterfall", "Водопад", "Природа"),
        background("desert", "Пустыня", "Природа"),
        background("beach_tropical", "Тропический пляж", "Море"),
        background("beach_sunset", "Закат на пляже", "Море"),
        background("ocean_cliff", "Берег океана", "Море"),
        background("city_night", "Ночной город", "Места"),
        background("garden_japan", "Японский сад", "Места"),
        background("space", "Космос", "Места"),
        background("tropical_jungle", "Тропические джунгли", "Природа"),
        background("winter_forest", "Зимний лес", "Природа"),
        background("autumn_park", "Осенний парк", "Природа"),
        background("desert_dunes", "Песчаные дюны", "Природа"),
        background("lavender_field", "Лавандовое поле", "Природа"),
        background("northern_lights", "Северное сияние", "Природа"),
        background("rooftop_day", "На крыше", "Места"),
        background("mediterranean_room", "Средиземноморская комната", "Интерьеры")
    )

    /**
     * Built-in masks come first, then every entry of CallEffectsCatalog in its own order. List
     * plus does not drop duplicates, so an id that appears in both lists yields two entries. Only
     * the appended entries pass a category here.
     */
    val masks: List<CallMask> = listOf(
        CallMask("none", "Без маски"),
        CallMask("glasses_classic", "Классические очки"),
        CallMask("sunglasses", "Солнечные очки"),
        CallMask("neon_glasses", "Неоновые очки"),
        CallMask("hearts_glasses", "Очки-сердечки"),
        CallMask("cat", "Котик"),
        CallMask("fox", "Лисёнок"),
        CallMask("bunny", "Зайчик"),
        CallMask("panda", "Панда"),
        CallMask("crown_gold", "Золотая корона"),
        CallMask("halo", "Нимб"),
        CallMask("flower_crown", "Цветочный венок"),
        CallMask("party_hat", "Праздничный колпак"),
        CallMask("space_visor", "Космический шлем"),
        CallMask("pirate", "Пират"),
        CallMask("moustache", "Усы"),
        CallMask("butterfly", "Бабочка"),
        CallMask("cyber", "Кибер"),
        CallMask("masquerade", "Маскарад"),
        CallMask("blush", "Румянец"),
        CallMask("sparkle", "Искорки")
    ) + CallEffectsCatalog.effects.map { effect ->
        CallMask(
            id = effect.id,
            title = effect.title,
            category = effect.category
        )
    }

    /**
     * Builds the path from the id alone. For example, cabin gives
     * call-effects/backgrounds/cabin.webp, so renaming an id also changes which file is named. The
     * string is only formatted here, with no check that such a file exists.
     */
    private fun background(id: String, title: String, category: String) =
        CallBackground(
            id = id,
            title = title,
            category = category,
            assetPath = "call-effects/backgrounds/$id.webp"
        )
}
