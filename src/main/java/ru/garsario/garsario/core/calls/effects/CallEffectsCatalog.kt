/*
 * Holds the fixed list of call effects, each with an id, a display title, a category string and a
 * CallEffectKind, plus an id index over the same list. The list is built once, when the object is
 * first touched. The init block then checks the total, the uniqueness of ids and the count per
 * kind, so a bad edit fails at that point. CallBackgroundMaskCatalog.masks maps every entry into a
 * CallMask after its 21 built-in masks, so effects appear there at positions 21 to 140 in this
 * order. Categories are plain strings that nothing here validates.
 */
package ru.garsario.garsario.core.calls.effects

/**
 * Object initialisation runs the property initialisers and the init block in textual order. The
 * init block must stay below effects and byId, or it would read them before they are assigned.
 */
object CallEffectsCatalog {
    /**
     * The list keeps insertion order, so anything that shows or indexes effects by position sees
     * exactly this order. Reordering entries changes that order but none of the checks below.
     */
    val effects: List<CallEffect> = buildList {
        // Entries 1–72 are all Overlay. They run in blocks by the third argument: 18, 14, 16, 12
        // and 12 entries. The init block checks only the kind total of 72, not the block sizes.
        add(CallEffect("animal_wolf", "Серый волк", "Животные", CallEffectKind.Overlay))
        // Animal entries occupy indices 0 to 17 of effects. An insertion here moves every later
        // entry, including all Warp and Style ones, up by one index.
        add(CallEffect("animal_tiger", "Полосатый тигр", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_lion", "Львиная грива", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_bear", "Лесной медведь", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_koala", "Сонная коала", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_deer", "Благородный олень", "Животные", CallEffectKind.Overlay))
        // Only ids are checked for uniqueness, not titles, so two entries with the same title
        // would pass every check in the init block.
        add(CallEffect("animal_moose", "Северный лось", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_raccoon", "Любопытный енот", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_owl", "Полярная сова", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_eagle", "Горный орёл", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_penguin", "Полярный пингвин", "Животные", CallEffectKind.Overlay))
        // Nothing ties the id prefix to the kind or category: an animal_ id declared as Warp would
        // pass once the kind counts were adjusted.
        add(CallEffect("animal_frog", "Прудовая лягушка", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_axolotl", "Водяной аксолотль", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_octopus", "Морской осьминог", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_shark", "Рифовая акула", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_dragonfly", "Стрекоза", "Животные", CallEffectKind.Overlay))
        add(CallEffect("animal_peacock", "Павлиний веер", "Животные", CallEffectKind.Overlay))
        // Ends the 18-entry animal run at index 17. The run that follows spans indices 18 to 31.
        add(CallEffect("animal_snail", "Улитка-путешественница", "Животные", CallEffectKind.Overlay))
        // Adding or removing an Overlay entry anywhere means changing the Overlay count in the
        // init block. Otherwise the first access to this object fails.
        add(CallEffect("job_chef", "Шеф-повар", "Профессии", CallEffectKind.Overlay))
        // Categories are matched as exact strings and nothing validates them, so a variant
        // spelling on one entry would form a separate one-entry category.
        add(CallEffect("job_firefighter", "Пожарный", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_pilot", "Лётчик", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_detective", "Сыщик", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_builder", "Строитель", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_doctor", "Врач", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_scientist", "Учёный", "Профессии", CallEffectKind.Overlay))
        // Swapping two entries, within a block or across blocks, passes every check. Only code
        // that reads positions would notice the change.
        add(CallEffect("job_diver", "Водолаз", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_beekeeper", "Пчеловод", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_gardener", "Садовник", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_conductor", "Дирижёр", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_painter", "Художник", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("job_mechanic", "Механик", "Профессии", CallEffectKind.Overlay))
        // Index 31, the last of 14 entries in this category. The run after it covers indices 32 to
        // 47.
        add(CallEffect("job_explorer", "Исследователь", "Профессии", CallEffectKind.Overlay))
        add(CallEffect("fantasy_ice_crown", "Ледяная диадема", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_forest_spirit", "Дух рощи", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_crystal_horns", "Кристальные рога", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_moon_guardian", "Хранитель луны", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_sun_oracle", "Солнечный оракул", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_storm_mage", "Маг грозы", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_clockwork", "Механический мечтатель", "Фэнтези", CallEffectKind.Overlay))
        // Changing one entry's kind, say this one from Overlay to Warp, keeps the total at 120 but
        // makes the Overlay count 71, so the third check fails.
        add(CallEffect("fantasy_phoenix", "Огненный феникс", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_mermaid", "Морская нимфа", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_unicorn", "Звёздный единорог", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_mushroom", "Грибной волшебник", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_gargoyle", "Каменный страж", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_cloud_dreamer", "Облачный сновидец", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_comet", "Ловец комет", "Фэнтези", CallEffectKind.Overlay))
        add(CallEffect("fantasy_rune_keeper", "Хранитель самоцветов", "Фэнтези", CallEffectKind.Overlay))
        // Index 47 closes this run. The next run of 12 takes indices 48 to 59.
        add(CallEffect("fantasy_dragon", "Изумрудный дракон", "Фэнтези", CallEffectKind.Overlay))
        // The 12 entries from here on share the same third argument.
        add(CallEffect("party_confetti", "Дождь конфетти", "Праздник", CallEffectKind.Overlay))
        // When CallBackgroundMaskCatalog maps these into CallMask, it passes only the id, title
        // and category, so an entry's kind is not carried into masks.
        add(CallEffect("party_fireworks", "Залпы салюта", "Праздник", CallEffectKind.Overlay))
        add(CallEffect("party_carnival", "Карнавальные перья", "Праздник", CallEffectKind.Overlay))
        add(CallEffect("party_jester", "Весёлый шут", "Праздник", CallEffectKind.Overlay))
        add(CallEffect("party_disco", "Зеркальный диско", "Праздник", CallEffectKind.Overlay))
        add(CallEffect("party_balloon", "Воздушные шары", "Праздник", CallEffectKind.Overlay))
        add(CallEffect("party_ribbon", "Праздничные ленты", "Праздник", CallEffectKind.Overlay))
        add(CallEffect("party_lanterns", "Бумажные фонарики", "Праздник", CallEffectKind.Overlay))
        add(CallEffect("party_cupcake", "Именинный кекс", "Праздник", CallEffectKind.Overlay))
        add(CallEffect("party_pinwheel", "Вертушки", "Праздник", CallEffectKind.Overlay))
        add(CallEffect("party_serpentine", "Бумажный серпантин", "Праздник", CallEffectKind.Overlay))
        // Index 59. The run after it fills indices 60 to 71, the final Overlay positions.
        add(CallEffect("party_festival", "Фестивальные флажки", "Праздник", CallEffectKind.Overlay))
        // This is the last Overlay block. Any entry after it is a Warp or a Style, and is counted
        // against those totals instead.
        add(CallEffect("accessory_monocle", "Монокль на цепочке", "Аксессуары", CallEffectKind.Overlay))
        // An id here must not equal a built-in mask id such as sunglasses, because masks
        // concatenates both lists and no check spans the two.
        add(CallEffect("accessory_goggles", "Очки воздухоплавателя", "Аксессуары", CallEffectKind.Overlay))
        add(CallEffect("accessory_lorgnette", "Театральный лорнет", "Аксессуары", CallEffectKind.Overlay))
        add(CallEffect("accessory_ski", "Горнолыжная маска", "Аксессуары", CallEffectKind.Overlay))
        add(CallEffect("accessory_vr", "Шлем виртуальности", "Аксессуары", CallEffectKind.Overlay))
        add(CallEffect("accessory_headphones", "Студийные наушники", "Аксессуары", CallEffectKind.Overlay))
        // effects.indexOf needs an equal CallEffect, with all four fields matching, so a lookup by
        // id alone has to go through byId.
        add(CallEffect("accessory_bow", "Шёлковый бант", "Аксессуары", CallEffectKind.Overlay))
        add(CallEffect("accessory_beret", "Фетровый берет", "Аксессуары", CallEffectKind.Overlay))
        add(CallEffect("accessory_turban", "Драпированный тюрбан", "Аксессуары", CallEffectKind.Overlay))
        add(CallEffect("accessory_fascinator", "Шляпка с вуалью", "Аксессуары", CallEffectKind.Overlay))
        add(CallEffect("accessory_lace", "Кружевные узоры", "Аксессуары", CallEffectKind.Overlay))
        // Index 71 holds the 72nd Overlay entry, which is the number the Overlay check expects.
        add(CallEffect("accessory_scarf", "Шейный платок", "Аксессуары", CallEffectKind.Overlay))
        // Warp entries use two values for the third argument, and the two are interleaved, not
        // grouped. Code that groups by that value must not assume the matching entries sit next to
        // each other.
        add(CallEffect("warp_big_eyes", "Большие глаза", "Шаржи", CallEffectKind.Warp))
        // Overlay, Warp and Style are declared in that order and the list follows it, so a stable
        // sortedBy on kind returns effects in the same order.
        add(CallEffect("warp_tiny_eyes", "Маленькие глаза", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_big_nose", "Большой нос", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_tiny_nose", "Маленький нос", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_wide_smile", "Широкая улыбка", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_small_mouth", "Маленький рот", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_big_mouth", "Большой рот", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_long_chin", "Длинный подбородок", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_wide_cheeks", "Пухлые щёки", "Шаржи", CallEffectKind.Warp))
        // This entry at index 81 ends a run of ten, starting at index 72, that shares one category
        // value.
        add(CallEffect("warp_hollow_cheeks", "Впалые щёки", "Шаржи", CallEffectKind.Warp))
        // These two warp_ entries take a different third argument from their neighbours. The other
        // value picks up again below. The kind stays Warp either way.
        add(CallEffect("warp_tall_face", "Вытянутое лицо", "Искажения", CallEffectKind.Warp))
        // groupBy on category keeps first-seen order, so Шаржи, first met at index 72, comes
        // before Искажения. The Искажения group gathers indices 82, 83 and 91 to 95.
        add(CallEffect("warp_wide_face", "Широкое лицо", "Искажения", CallEffectKind.Warp))
        // Шаржи resumes here at index 84. Counting both of its runs, it covers 17 of the 24 Warp
        // entries.
        add(CallEffect("warp_tiny_head", "Маленькая голова", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_big_forehead", "Высокий лоб", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_alien", "Инопланетянин", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_chipmunk", "Бурундук", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_grumpy", "Ворчун", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_surprised", "Удивление", "Шаржи", CallEffectKind.Warp))
        add(CallEffect("warp_crooked_smile", "Кривая улыбка", "Шаржи", CallEffectKind.Warp))
        // The last five Warp entries share the same third argument as the two entries above.
        // Together with those two, that gives 7 of the 24 Warp entries.
        add(CallEffect("warp_swirl", "Вихрь", "Искажения", CallEffectKind.Warp))
        // byId returns null for an id that is not listed here, such as a mistyped warp_fisheye, so
        // lookups must handle a missing effect.
        add(CallEffect("warp_fisheye", "Рыбий глаз", "Искажения", CallEffectKind.Warp))
        add(CallEffect("warp_wave", "Волна", "Искажения", CallEffectKind.Warp))
        add(CallEffect("warp_jelly", "Желе", "Искажения", CallEffectKind.Warp))
        // Index 95 is the last Warp entry. Style positions run from 96 to 119.
        add(CallEffect("warp_asymmetric", "Асимметрия", "Искажения", CallEffectKind.Warp))
        // Style entries mix three values for the third argument in no contiguous order; for
        // example, the pixel and mosaic entries differ. Here, too, the kind is what the count
        // checks use.
        add(CallEffect("style_comic", "Комикс", "Арт", CallEffectKind.Style))
        // Style entries number 9, 6 and 9 for Арт, Ретро and Цвет, which adds up to the 24 that
        // the Style check expects.
        add(CallEffect("style_manga", "Манга", "Арт", CallEffectKind.Style))
        add(CallEffect("style_pop_art", "Поп-арт", "Арт", CallEffectKind.Style))
        add(CallEffect("style_poster", "Плакат", "Арт", CallEffectKind.Style))
        add(CallEffect("style_ink", "Тушь", "Арт", CallEffectKind.Style))
        add(CallEffect("style_sketch", "Карандашный набросок", "Арт", CallEffectKind.Style))
        add(CallEffect("style_outline", "Контуры", "Арт", CallEffectKind.Style))
        add(CallEffect("style_watercolor", "Акварель", "Арт", CallEffectKind.Style))
        // At index 104 this is the first Ретро entry. Mosaic at 105 returns to Арт and gives Арт
        // its ninth and last entry.
        add(CallEffect("style_pixel", "Пиксели", "Ретро", CallEffectKind.Style))
        add(CallEffect("style_mosaic", "Мозаика", "Арт", CallEffectKind.Style))
        add(CallEffect("style_retro_game", "Ретроигра", "Ретро", CallEffectKind.Style))
        add(CallEffect("style_gameboy", "Карманная консоль", "Ретро", CallEffectKind.Style))
        add(CallEffect("style_vhs", "Видеокассета", "Ретро", CallEffectKind.Style))
        add(CallEffect("style_film", "Киноплёнка", "Ретро", CallEffectKind.Style))
        add(CallEffect("style_noir", "Нуар", "Цвет", CallEffectKind.Style))
        // Sepia at index 111 is Ретро although its neighbours are Цвет, and it brings Ретро to its
        // sixth entry.
        add(CallEffect("style_sepia", "Сепия", "Ретро", CallEffectKind.Style))
        add(CallEffect("style_cold", "Прохлада", "Цвет", CallEffectKind.Style))
        add(CallEffect("style_warm", "Тёплый свет", "Цвет", CallEffectKind.Style))
        add(CallEffect("style_neon", "Неон", "Цвет", CallEffectKind.Style))
        add(CallEffect("style_thermal", "Тепловизор", "Цвет", CallEffectKind.Style))
        add(CallEffect("style_nightvision", "Ночное зрение", "Цвет", CallEffectKind.Style))
        add(CallEffect("style_negative", "Негатив", "Цвет", CallEffectKind.Style))
        add(CallEffect("style_duotone", "Два тона", "Цвет", CallEffectKind.Style))
        // Index 119 holds the 120th entry, the last one before buildList returns the read-only
        // list.
        add(CallEffect("style_dream", "Сновидение", "Цвет", CallEffectKind.Style))
    }

    /**
     * associateBy keeps the last entry for a repeated id, so a duplicate would quietly shadow an
     * earlier effect here. The size comparison in the init block is what turns that into a
     * failure.
     */
    val byId: Map<String, CallEffect> = effects.associateBy { it.id }

    // Sanity checks: total size, unique ids and per-kind counts.
    init {
        // check throws IllegalStateException. Since it runs during object initialisation, the
        // first code that touches CallEffectsCatalog gets an initialisation error, not a
        // partial catalog. 72 + 24 + 24 = 120, so the total must agree with the three kind counts.
        check(effects.size == 120)
        // Sizes are equal only when every id is distinct. Two equal ids leave byId one entry
        // short, here 119 against 120.
        check(byId.size == effects.size)
        // Each kind total has to be updated together with the overall total. Adding one Warp entry
        // means changing both 24 and 120, or the size check fails first.
        check(effects.count { it.kind == CallEffectKind.Overlay } == 72)
        // check carries no message here, so a failure reports only "Check failed", and the stack
        // trace shows which of the five conditions broke.
        check(effects.count { it.kind == CallEffectKind.Warp } == 24)
        // Removing any entry trips the size check first, so these per-kind checks only report a
        // problem while the total still comes to 120.
        check(effects.count { it.kind == CallEffectKind.Style } == 24)
    }
}
