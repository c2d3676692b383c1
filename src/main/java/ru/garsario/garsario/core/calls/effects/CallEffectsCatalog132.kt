package ru.garsario.garsario.core.calls.effects

/**
 * Object initialisation runs the property initialisers and the init block in textual order. The
 * init block must stay below effects and byId, or it would read them before they are assigned.
 */
object CallEffectsCatalog132 {
    /**
     * The list keeps insertion order, so anything that shows or indexes effects by position sees
     * exactly this order. Reordering entries changes that order but none of the checks below.
     */
    val effects: List<CallEffect132> = buildList {
        // Entries 1–72 are all Overlay. They run in blocks by the third argument: 18, 14, 16, 12
        // and 12 entries. The init block checks only the kind total of 72, not the block sizes.
        add(CallEffect132("animal_wolf", "Серый волк", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_tiger", "Полосатый тигр", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_lion", "Львиная грива", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_bear", "Лесной медведь", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_koala", "Сонная коала", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_deer", "Благородный олень", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_moose", "Северный лось", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_raccoon", "Любопытный енот", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_owl", "Полярная сова", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_eagle", "Горный орёл", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_penguin", "Полярный пингвин", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_frog", "Прудовая лягушка", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_axolotl", "Водяной аксолотль", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_octopus", "Морской осьминог", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_shark", "Рифовая акула", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_dragonfly", "Стрекоза", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_peacock", "Павлиний веер", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_snail", "Улитка-путешественница", "Животные", CallEffectKind132.Overlay))
        // Adding or removing an Overlay entry anywhere means changing the Overlay count in the
        // init block. Otherwise the first access to this object fails.
        add(CallEffect132("job_chef", "Шеф-повар", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_firefighter", "Пожарный", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_pilot", "Лётчик", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_detective", "Сыщик", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_builder", "Строитель", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_doctor", "Врач", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_scientist", "Учёный", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_diver", "Водолаз", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_beekeeper", "Пчеловод", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_gardener", "Садовник", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_conductor", "Дирижёр", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_painter", "Художник", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_mechanic", "Механик", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_explorer", "Исследователь", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_ice_crown", "Ледяная диадема", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_forest_spirit", "Дух рощи", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_crystal_horns", "Кристальные рога", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_moon_guardian", "Хранитель луны", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_sun_oracle", "Солнечный оракул", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_storm_mage", "Маг грозы", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_clockwork", "Механический мечтатель", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_phoenix", "Огненный феникс", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_mermaid", "Морская нимфа", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_unicorn", "Звёздный единорог", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_mushroom", "Грибной волшебник", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_gargoyle", "Каменный страж", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_cloud_dreamer", "Облачный сновидец", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_comet", "Ловец комет", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_rune_keeper", "Хранитель самоцветов", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_dragon", "Изумрудный дракон", "Фэнтези", CallEffectKind132.Overlay))
        // The 12 entries from here on share the same third argument.
        add(CallEffect132("party_confetti", "Дождь конфетти", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_fireworks", "Залпы салюта", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_carnival", "Карнавальные перья", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_jester", "Весёлый шут", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_disco", "Зеркальный диско", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_balloon", "Воздушные шары", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_ribbon", "Праздничные ленты", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_lanterns", "Бумажные фонарики", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_cupcake", "Именинный кекс", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_pinwheel", "Вертушки", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_serpentine", "Бумажный серпантин", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_festival", "Фестивальные флажки", "Праздник", CallEffectKind132.Overlay))
        // This is the last Overlay block. Any entry after it is a Warp or a Style, and is counted
        // against those totals instead.
        add(CallEffect132("accessory_monocle", "Монокль на цепочке", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_goggles", "Очки воздухоплавателя", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_lorgnette", "Театральный лорнет", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_ski", "Горнолыжная маска", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_vr", "Шлем виртуальности", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_headphones", "Студийные наушники", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_bow", "Шёлковый бант", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_beret", "Фетровый берет", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_turban", "Драпированный тюрбан", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_fascinator", "Шляпка с вуалью", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_lace", "Кружевные узоры", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_scarf", "Шейный платок", "Аксессуары", CallEffectKind132.Overlay))
        // Warp entries use two values for the third argument, and the two are interleaved, not
        // grouped. Code that groups by that value must not assume the matching entries sit next to
        // each other.
        add(CallEffect132("warp_big_eyes", "Большие глаза", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_tiny_eyes", "Маленькие глаза", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_big_nose", "Большой нос", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_tiny_nose", "Маленький нос", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_wide_smile", "Широкая улыбка", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_small_mouth", "Маленький рот", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_big_mouth", "Большой рот", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_long_chin", "Длинный подбородок", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_wide_cheeks", "Пухлые щёки", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_hollow_cheeks", "Впалые щёки", "Шаржи", CallEffectKind132.Warp))
        // These two warp_ entries take a different third argument from their neighbours. The other
        // value picks up again below. The kind stays Warp either way.
        add(CallEffect132("warp_tall_face", "Вытянутое лицо", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_wide_face", "Широкое лицо", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_tiny_head", "Маленькая голова", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_big_forehead", "Высокий лоб", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_alien", "Инопланетянин", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_chipmunk", "Бурундук", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_grumpy", "Ворчун", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_surprised", "Удивление", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_crooked_smile", "Кривая улыбка", "Шаржи", CallEffectKind132.Warp))
        // The last five Warp entries share the same third argument as the two entries above.
        // Together with those two, that gives 7 of the 24 Warp entries.
        add(CallEffect132("warp_swirl", "Вихрь", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_fisheye", "Рыбий глаз", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_wave", "Волна", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_jelly", "Желе", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_asymmetric", "Асимметрия", "Искажения", CallEffectKind132.Warp))
        // Style entries mix three values for the third argument in no contiguous order; for
        // example, the pixel and mosaic entries differ. Here, too, the kind is what the count
        // checks use.
        add(CallEffect132("style_comic", "Комикс", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_manga", "Манга", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_pop_art", "Поп-арт", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_poster", "Плакат", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_ink", "Тушь", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_sketch", "Карандашный набросок", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_outline", "Контуры", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_watercolor", "Акварель", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_pixel", "Пиксели", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_mosaic", "Мозаика", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_retro_game", "Ретроигра", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_gameboy", "Карманная консоль", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_vhs", "Видеокассета", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_film", "Киноплёнка", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_noir", "Нуар", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_sepia", "Сепия", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_cold", "Прохлада", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_warm", "Тёплый свет", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_neon", "Неон", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_thermal", "Тепловизор", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_nightvision", "Ночное зрение", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_negative", "Негатив", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_duotone", "Два тона", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_dream", "Сновидение", "Цвет", CallEffectKind132.Style))
    }

    /**
     * associateBy keeps the last entry for a repeated id, so a duplicate would quietly shadow an
     * earlier effect here. The size comparison in the init block is what turns that into a
     * failure.
     */
    val byId: Map<String, CallEffect132> = effects.associateBy { it.id }

    // Sanity checks: total size, unique ids and per-kind counts.
    init {
        // check throws IllegalStateException. Since it runs during object initialisation, the
        // first code that touches CallEffectsCatalog132 gets an initialisation error, not a
        // partial catalog. 72 + 24 + 24 = 120, so the total must agree with the three kind counts.
        check(effects.size == 120)
        // Sizes are equal only when every id is distinct. Two equal ids leave byId one entry
        // short, here 119 against 120.
        check(byId.size == effects.size)
        // Each kind total has to be updated together with the overall total. Adding one Warp entry
        // means changing both 24 and 120, or the size check fails first.
        check(effects.count { it.kind == CallEffectKind132.Overlay } == 72)
        check(effects.count { it.kind == CallEffectKind132.Warp } == 24)
        check(effects.count { it.kind == CallEffectKind132.Style } == 24)
    }
}
